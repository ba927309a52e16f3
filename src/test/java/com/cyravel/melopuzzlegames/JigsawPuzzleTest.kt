/*
 * Robolectric tests of jigsaw mode on a 2 by 2 grid. Setup stores the jigsaw type and grid size,
 * starts the game and waits for four PuzzleGroup views in the puzzle area. Pieces are reached
 * through their groups and sorted by idNo; the tests treat that order as row by row (top-left,
 * top-right, bottom-left, bottom-right). Groups leave the pieces list through drop events sent to
 * the area. A piece's xCoord and yCoord are the place it belongs at, so dropping a piece there
 * places it.
 */
package com.cyravel.melopuzzlegames

import a2.PrefsHelper
import a2.PuzzleType
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyravel.BirdPicturePuzzleGamesFree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import puzzle.PuzzleGroup
import puzzle.PuzzlePiece
import puzzle.PuzzlePiece.BumpType

@RunWith(RobolectricTestRunner::class)
class JigsawPuzzleTest {
    private lateinit var game: GamePlayActivity
    private lateinit var area: RelativeLayout

    @Before
    fun startJigsaw() {
        setting(PrefsHelper.puzzleTypeKey(), PuzzleType.JIGSAW.name)
        setting(PrefsHelper.gridSizeKey(), 2)
        game = startGame()
        area = game.findViewById(R.id.puzzleArea)
        // Polls rather than idling once, because the groups can take several steps to appear.
        idleUntil { groups().size == 4 }
    }

    /**
     * Only PuzzleGroup children count; any other view in the area is skipped.
     */
    private fun groups() = (0 until area.childCount).map { area.getChildAt(it) }.filterIsInstance<PuzzleGroup>()

    /**
     * Sorts by idNo, so the order does not depend on how pieces happen to be grouped.
     */
    private fun pieces() = groups().flatMap { it.grouppedPieces }.sortedBy { it.idNo }

    /** Drops the group from the pieces list so that its first piece lands at (x, y) in the area. */
    private fun dropAt(group: PuzzleGroup, x: Int, y: Int) {
        // The drop point is the group's centre, so the group's top-left lands at (x, y): a
        // 100-wide group dropped for x = 200 gives an event x of 250. The group's index is the
        // local state that tells the listener which group is dropped, and idle(100) runs the work
        // the drop posts.
        drag(area, DragEvent.ACTION_DROP, x + group.width / 2f, y + group.height / 2f, group.index)
        idle(100)
    }

    @Test
    fun everyPieceDroppedAtItsPlaceIsPlacedAndTheLastOpensGameOver() {
        val list = game.findViewById<RecyclerView>(R.id.piecesList)
        // All four pieces start in the list; after every piece is placed the list is empty.
        assertEquals(4, list.adapter!!.itemCount)
        for (piece in pieces()) {
            dropAt(piece.parent as PuzzleGroup, piece.xCoord, piece.yCoord)
            assertTrue(piece.placed)
        }
        assertEquals(0, list.adapter!!.itemCount)
        // Polls until GameOver is the next started activity.
        idleUntil { nextStarted()?.component?.className == GameOver::class.java.name }
    }

    @Test
    fun neighboursReleasedSideBySideJoinIntoOneGroup() {
        val (left, right) = pieces()
        dropAt(left.parent as PuzzleGroup, 200, 200)
        // The right piece is dropped at the left one's spot plus the offset between their home
        // places, 5 px off in x, to show that a small gap still joins. With homes at x 0 and 120,
        // the right piece goes to x 325.
        dropAt(right.parent as PuzzleGroup, 200 + right.xCoord - left.xCoord + 5, 200 + right.yCoord - left.yCoord)
        assertEquals(left.parent, right.parent)
        assertTrue(left.connectedRight && right.connectedLeft)
        // Joining does not place the pieces, because the group lies away from their home places.
        assertFalse(left.placed)
    }

    @Test
    fun aTapTurnsAGroupWhenRotationIsOnAndATurnedGroupDoesNotJoin() {
        // Rotation is switched on after the game starts, and the tap is expected to see the
        // setting.
        setting(PrefsHelper.rotationKey(), true)
        val (left, right) = pieces()
        val turned = left.parent as PuzzleGroup
        dropAt(turned, 200, 200)
        touch(turned, MotionEvent.ACTION_DOWN, 210f, 210f)
        touch(turned, MotionEvent.ACTION_UP, 210f, 210f)
        idle(100)
        // A down and an up at the same point is a tap. One tap turns the group by one step:
        // groupRotation 1, rotation 90 degrees.
        assertEquals(1, turned.groupRotation)
        assertEquals(90f, turned.rotation)
        dropAt(right.parent as PuzzleGroup, 200 + right.xCoord - left.xCoord, 200 + right.yCoord - left.yCoord)
        // Even dropped at the exact fitting offset, the right piece stays in its own group because
        // its neighbour is turned.
        assertNotEquals(left.parent, right.parent)
    }

    @Test
    fun theShowImageButtonStepsFromHiddenToShownUntilTheNextTouchToShownAndBack() {
        val button = game.findViewById<View>(R.id.btn_show_image)
        val helper = game.findViewById<View>(R.id.helper_image)
        val group = groups().first()
        dropAt(group, 200, 200)
        assertEquals(View.INVISIBLE, helper.visibility)
        button.performClick()
        assertEquals(View.VISIBLE, helper.visibility)
        touch(group, MotionEvent.ACTION_DOWN, 210f, 210f)
        assertEquals(View.INVISIBLE, helper.visibility)
        // From hidden, the first click shows the picture until the next touch, and the second
        // click keeps it shown through touches.
        button.performClick()
        button.performClick()
        touch(group, MotionEvent.ACTION_DOWN, 210f, 210f)
        assertEquals(View.VISIBLE, helper.visibility)
        button.performClick()
        // One more click from the kept-shown state hides the picture again.
        assertEquals(View.INVISIBLE, helper.visibility)
    }

    @Test
    fun theScrollButtonsPageThePiecesList() {
        val list = game.findViewById<RecyclerView>(R.id.piecesList)
        idle(100)
        // The last item, position 3, is not fully visible, so the list has room to scroll.
        assertTrue((list.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() < 3)
        game.findViewById<View>(R.id.btnScrollForward).performClick()
        // Two seconds let the smooth scroll finish before the offset is read.
        idle(2000)
        assertTrue(list.computeVerticalScrollOffset() > 0)
        game.findViewById<View>(R.id.btnScrollBack).performClick()
        idle(2000)
        assertEquals(0, list.computeVerticalScrollOffset())
    }

    @Test
    fun bumpsFitTheNeighboursAndTheBorderIsFlat() {
        val (topLeft, topRight, bottomLeft, bottomRight) = pieces()
        for (piece in pieces()) {
            // pieceBumps holds the same bumps as the four fields, in the order top, right, bottom,
            // left.
            assertEquals(listOf(piece.topBump, piece.rightBump, piece.bottomBump, piece.leftBump), piece.pieceBumps!!.toList())
        }
        // On the border, only the outer edges of two corners are checked for NO_BUMP.
        assertEquals(BumpType.NO_BUMP, topLeft.topBump)
        assertEquals(BumpType.NO_BUMP, topLeft.leftBump)
        assertEquals(BumpType.NO_BUMP, bottomRight.rightBump)
        assertEquals(BumpType.NO_BUMP, bottomRight.bottomBump)
        // Comparing as sets accepts either order. It rejects two equal bumps and any NO_BUMP.
        fun fits(a: BumpType?, b: BumpType?) = setOf(a, b) == setOf(BumpType.MALE_BUMP, BumpType.FEMALE_BUMP)
        assertTrue(fits(topLeft.rightBump, topRight.leftBump))
        assertTrue(fits(topLeft.bottomBump, bottomLeft.topBump))
        assertTrue(fits(topRight.bottomBump, bottomRight.topBump))
        assertTrue(fits(bottomLeft.rightBump, bottomRight.leftBump))
    }
}
