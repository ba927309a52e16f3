/*
 * Robolectric tests of the 3 by 3 slide puzzle in PuzzleView: solving by taps, which tile may
 * move, state kept across recreation, and the full-picture dialog and reload. Places are numbered
 * row by row from 0 to 8, so place p is in row p / 3 and column p % 3. The search here treats tile
 * 8 as the blank. solution finds the taps by breadth-first search, so the tests work for whatever
 * shuffle came up.
 */
package com.cyravel.melopuzzlegames

import a2.PuzzleItem
import android.content.Intent
import android.view.MotionEvent
import android.widget.Chronometer
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import b2.PuzzleAdapter
import com.cyravel.BirdPicturePuzzleGamesFree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.ArrayDeque

@RunWith(RobolectricTestRunner::class)
class SlidePuzzleTest {
    private fun tap(view: PuzzleView, place: Int) {
        val size = 3
        val x = (place % size + 0.5f) * view.width / size
        // Converts a place to the centre of its cell. For place 5 on a 300 by 300 view, x = (2 +
        // 0.5) * 100 = 250 and y = (1 + 0.5) * 100 = 150.
        val y = (place / size + 0.5f) * view.height / size
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
    }

    /** The places to tap, found by a breadth-first search from the shuffled tiles to the solved order. */
    private fun solution(view: PuzzleView): List<Int> {
        // The current order of tile numbers. The solved order is the same list sorted.
        val start = view.mTiles!!.map { it!!.number }
        val solved = start.sorted()
        // Maps each state reached to the state before it and the place tapped to get there. The
        // start maps to itself with -1.
        val cameFrom = HashMap<List<Int>, Pair<List<Int>, Int>>()
        val queue = ArrayDeque(listOf(start))
        cameFrom[start] = start to -1
        // Stops once the solved state is at the front of the queue. Because the search is
        // breadth-first, the path found is a shortest one. The solved state must be reachable,
        // since first() throws on an empty queue.
        while (queue.first() != solved) {
            val state = queue.removeFirst()
            val blank = state.indexOf(8)
            for (place in listOf(blank - 3, blank + 3, blank - 1, blank + 1)) {
                // Skips places outside 0..8 and places that share neither row nor column with the
                // blank. For blank 3, place 2 (blank - 1) is in row 0, column 2, against row 1,
                // column 0, so it is dropped as a wrap-around.
                if (place !in 0..8 || (place / 3 != blank / 3 && place % 3 != blank % 3)) continue
                // Tapping a place moves its tile into the blank, and the blank takes that place.
                val next = state.toMutableList().also { it[blank] = it[place]; it[place] = 8 }
                // putIfAbsent returns null only for a new state, so each state is queued once.
                if (cameFrom.putIfAbsent(next, state to place) == null) queue.addLast(next)
            }
        }
        val taps = ArrayList<Int>()
        var state = solved
        // Walks back from solved to start through cameFrom, adding each tap at the front so the
        // list comes out in playing order.
        while (state != start) cameFrom[state]!!.let { (previous, place) -> taps.add(0, place); state = previous }
        return taps
    }

    @Test
    fun solvingByTouchOpensGameOverAndTheListShowsTheBestTime() {
        val game = startGame(BaseApplication.puzzleArrayList[1])
        val view = game.findViewById<PuzzleView>(R.id.slide_puzzle_view)
        assertFalse(view.isSolved)
        // Five seconds pass before solving, which is why the expected best time is 00:05.
        idle(5000)
        for (place in solution(view)) tap(view, place)
        // Once solved, the view is also locked.
        assertTrue(view.isSolved && view.isLocked)
        var gameOver: Intent? = null
        // Polls until some activity is started and keeps its intent.
        idleUntil { nextStarted()?.also { gameOver = it } != null }
        assertEquals(GameOver::class.java.name, gameOver!!.component!!.className)
        assertEquals(1, gameOver!!.getParcelableExtra<PuzzleItem>(PuzzleItem.extraKey())!!.id)

        val list = start(MainActivity::class.java).findViewById<RecyclerView>(R.id.puzzleList)
        idle()
        val stats = (list.findViewHolderForAdapterPosition(1) as PuzzleAdapter.Holder).stats.text.toString()
        // The list item for this puzzle shows the best time and star count as "Best mm:ss · n ★".
        assertEquals("Best 00:05 · 1 ★", stats)
    }

    @Test
    fun onlyATileBesideTheBlankMovesAndAShortPullSnapsBack() {
        val view = startGame().findViewById<PuzzleView>(R.id.slide_puzzle_view)
        val blank = view.mBlankLocation
        val far = (0..8).first { kotlin.math.abs(it / 3 - blank / 3) + kotlin.math.abs(it % 3 - blank % 3) > 1 }
        // far is the first place more than one step (row plus column distance) from the blank, and
        // near the first at exactly one. For blank 4, far is 0 and near is 1.
        val near = (0..8).first { kotlin.math.abs(it / 3 - blank / 3) + kotlin.math.abs(it % 3 - blank % 3) == 1 }
        view.onTouchDown((far % 3 + 0.5f) * view.width / 3, (far / 3 + 0.5f) * view.height / 3)
        // onTouchUp returns false when no tile moves, as for a tile not beside the blank.
        assertFalse(view.onTouchUp((far % 3 + 0.5f) * view.width / 3, (far / 3 + 0.5f) * view.height / 3))
        val x = (near % 3 + 0.5f) * view.width / 3
        val y = (near / 3 + 0.5f) * view.height / 3
        val pull = if (near / 3 == blank / 3) Integer.signum(blank - near) * view.width / 3f * 0.3f else 0f
        // The pull is 30% of a cell toward the blank: along the row if near shares the blank's
        // row, otherwise along the column, with signum(blank - near) giving the direction. For
        // near 1 and blank 4, the pull is +0.3 of a cell height in y.
        val pullY = if (near / 3 == blank / 3) 0f else Integer.signum(blank - near) * view.height / 3f * 0.3f
        view.onTouchDown(x, y)
        view.onTouchMove(x + pull, y + pullY)
        assertFalse(view.onTouchUp(x + pull, y + pullY))
        // A 30% drag snaps back, leaving the blank where it was.
        assertEquals(blank, view.mBlankLocation)
        view.onTouchDown(x, y)
        // An up at 60% of a cell, with no move event between, does move the tile, and the blank
        // takes near's place.
        assertTrue(view.onTouchUp(x + pull * 2, y + pullY * 2))
        assertEquals(near, view.mBlankLocation)
    }

    @Test
    fun recreatingKeepsTheTilesTheBlankAndTheTime() {
        // The controller is kept so the activity can be recreated.
        val controller = gameController(BaseApplication.puzzleArrayList[1])
        val before = controller.get().findViewById<PuzzleView>(R.id.slide_puzzle_view)
        val tiles = before.mTiles!!.map { it!!.number }
        val blank = before.mBlankLocation
        // Seven seconds pass, so the timer should read 00:07 after recreation.
        idle(7000)
        controller.recreate()
        val after = controller.get().findViewById<PuzzleView>(R.id.slide_puzzle_view)
        assertEquals(tiles, after.mTiles!!.map { it!!.number })
        assertEquals(blank, after.mBlankLocation)
        assertEquals(1, controller.get().puzzleItem.id)
        // Tile order, blank place, puzzle id and timer should all match after recreate.
        assertEquals("00:07", controller.get().findViewById<Chronometer>(R.id.timer_view).text.toString())
    }

    @Test
    fun theFullPicturePausesTheTimerAndReloadShufflesAnewFromZero() {
        val game = startGame()
        val timer = game.findViewById<Chronometer>(R.id.timer_view)
        idle(3000)
        game.findViewById<ImageView>(R.id.btn_show_image).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val shown = timer.text.toString()
        idle(5000)
        // While the full-picture dialog shows, the timer text stays fixed.
        assertEquals(shown, timer.text.toString())
        dialog.findViewById<android.view.View>(R.id.bFullScreenClose).performClick()
        idle(2000)
        // Closing the dialog lets the timer run again.
        assertNotEquals(shown, timer.text.toString())

        val view = game.findViewById<PuzzleView>(R.id.slide_puzzle_view)
        val tiles = view.mTiles
        game.findViewById<ImageView>(R.id.btnReload).performClick()
        // Reload is expected to leave a different tiles value in the view than the one kept
        // before.
        assertNotEquals(tiles, view.mTiles)
        assertFalse(view.isSolved)
        // After reload the timer starts again from 00:00.
        assertEquals("00:00", timer.text.toString())
    }
}
