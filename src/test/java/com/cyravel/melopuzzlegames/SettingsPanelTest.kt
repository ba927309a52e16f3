/*
 * Robolectric tests of the settings panel in the game screen. settingsButton toggles a fragment at
 * R.id.fragment_settings. panel returns that fragment's view, or null once it is removed. next
 * clicks a ValueSelector's next button, stepping it by one value.
 */
package com.cyravel.melopuzzlegames

import a2.PrefsHelper
import android.view.View
import android.widget.Chronometer
import android.widget.RelativeLayout
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.cyravel.melopuzzlegames.controls.ValueSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import puzzle.PuzzleGroup

@RunWith(RobolectricTestRunner::class)
class SettingsPanelTest {
    private fun panel(game: GamePlayActivity) =
        game.supportFragmentManager.findFragmentById(R.id.fragment_settings)?.view

    private fun next(panel: View, selector: Int) =
        panel.findViewById<ValueSelector>(selector).findViewById<View>(R.id.valueNextButton).performClick()

    @Test
    fun aJigsawOfAnotherSizeChosenInThePanelIsLoadedWhenItClosesAndTheTimerWaits() {
        setting(PrefsHelper.starsKey(), 3)
        val game = startGame()
        idle(2000)
        val timer = game.findViewById<Chronometer>(R.id.timer_view)
        game.settingsButton.performClick()
        idle(500)
        val panel = panel(game)!!
        // Three stored stars show as selected index 2, so the index is the star count minus one.
        assertEquals(2, panel.findViewById<ValueSelector>(R.id.starsSelector).getSelectedIndex())
        next(panel, R.id.typeSelector)
        // One step on each selector gives another puzzle type and grid size. The test expects this
        // to become a jigsaw with 16 groups.
        next(panel, R.id.gridSizeSelector)
        val shown = timer.text.toString()
        idle(5000)
        // The timer text stays the same over five seconds while the panel is open.
        assertEquals(shown, timer.text.toString())

        game.settingsButton.performClick()
        idle(500)
        assertNull(panel(game))
        val area = game.findViewById<RelativeLayout>(R.id.puzzleArea)
        // The new puzzle loads only after the panel closes, so the test polls for 16 groups.
        idleUntil { (0 until area.childCount).count { area.getChildAt(it) is PuzzleGroup } == 16 }
        // In jigsaw mode the slide puzzle container is gone.
        assertEquals(View.GONE, game.findViewById<View>(R.id.slidePuzzleContainer).visibility)
    }

    @Test
    fun backClosesThePanelAndStaysInTheGame() {
        val game = startGame()
        game.settingsButton.performClick()
        idle(500)
        game.onBackPressed()
        idle(500)
        assertNull(panel(game))
        // Back leaves the toggle unchecked and the activity running.
        assertFalse(game.settingsButton.isChecked || game.isFinishing)
    }
}
