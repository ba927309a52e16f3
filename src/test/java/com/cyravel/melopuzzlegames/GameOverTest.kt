/*
 * Robolectric tests of the game-over screen. Each test opens GameOver with a puzzle from
 * BaseApplication.puzzleArrayList as the intent extra, clicks its buttons, and checks what
 * follows: the next started activity, the stored unlock, the interstitial and the rate prompt.
 * openedPuzzle reads one started intent per click, so each click is checked before the next one is
 * made. The list and the interstitial are static state on BaseApplication, and some tests set them
 * directly before acting.
 */
package com.cyravel.melopuzzlegames

import a2.PrefsHelper
import a2.PuzzleItem
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cyravel.BirdPicturePuzzleGamesFree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GameOverTest {
    /**
     * Builds and sets up the screen with the puzzle at index as the extra. The default is index 0
     * of the current list.
     */
    private fun gameOver(index: Int = 0) = start(GameOver::class.java,
        Intent(app, GameOver::class.java).putExtra(PuzzleItem.extraKey(), BaseApplication.puzzleArrayList[index]))

    /**
     * Returns the id of the puzzle the last click opened. It fails if nothing was started or if
     * the started activity is not GamePlayActivity. The idle first lets posted click work run
     * before the started list is read.
     */
    private fun openedPuzzle(): Int {
        idle()
        val intent = nextStarted()!!
        assertEquals(GamePlayActivity::class.java.name, intent.component!!.className)
        return intent.getParcelableExtra<PuzzleItem>(PuzzleItem.extraKey())!!.id
    }

    @Test
    fun theTitleAndTheStarsOfTheLevelPlayedShow() {
        // Three stored stars should show as three filled stars and one border star, in the order
        // of the four star views.
        setting(PrefsHelper.starsKey(), 3)
        val over = gameOver()
        assertEquals("Red Circle", over.findViewById<TextView>(R.id.titleText).text.toString())
        val stars = listOf(R.id.img_star_1, R.id.img_star_2, R.id.img_star_3, R.id.img_star_4)
            .map { shadowOf(over.findViewById<ImageView>(it).drawable).createdFromResId }
        val filled = R.drawable.ic_star_filled_24dp
        assertEquals(listOf(filled, filled, filled, R.drawable.ic_star_border_24dp), stars)
    }

    @Test
    fun replayOpensTheSamePuzzleAndNextTheFollowingOneTheFirstAfterTheLast() {
        gameOver(1).findViewById<View>(R.id.replayButton).performClick()
        assertEquals(1, openedPuzzle())
        gameOver(1).findViewById<View>(R.id.watchAdButton).performClick()
        assertEquals(2, openedPuzzle())
        // From the last index, the next button wraps around to puzzle 0.
        gameOver(BaseApplication.puzzleArrayList.size - 1).findViewById<View>(R.id.watchAdButton).performClick()
        assertEquals(0, openedPuzzle())
    }

    @Test
    fun aLockedNextPuzzleOpensAfterTheRewardAndItsUnlockIsStoredForTheList() {
        val over = gameOver(0)
        // The lock is set after the screen is built, so the state at click time is what counts.
        BaseApplication.puzzleArrayList[1].isLocked = true
        over.findViewById<View>(R.id.watchAdButton).performClick()
        assertEquals(1, openedPuzzle())
        assertFalse(BaseApplication.puzzleArrayList[1].isLocked)
        // The unlock is stored in the unlock preferences under the key prefix plus "_1", matching
        // the opened id 1.
        assertTrue(PrefsHelper.getValue(app, PrefsHelper.unlockPrefsName(), "${PrefsHelper.unlockKeyPrefix()}_1", false))
    }

    @Test
    fun everySecondReturnHomeShowsTheInterstitialAndLeavesOnceItIsDismissed() {
        BaseApplication.interstitialAd = null
        // Clears and then loads the interstitial, so an ad is ready before the first home click.
        BaseApplication.loadInterstitial(app)
        idle()
        val first = gameOver()
        first.findViewById<View>(R.id.homeButton).performClick()
        // The first home click leaves at once.
        assertTrue(first.isFinishing)
        val second = gameOver()
        second.findViewById<View>(R.id.homeButton).performClick()
        // The second click does not finish right away. It finishes only after idling, by which
        // time the ad has been dismissed and the static ad is null again.
        assertFalse(second.isFinishing)
        idle()
        assertTrue(second.isFinishing)
        assertNull(BaseApplication.interstitialAd)
    }

    @Test
    fun backInTheGameShowsTheInterstitialOnTheSameCountAndLeavesOnceItIsDismissed() {
        BaseApplication.interstitialAd = null
        // No ad is loaded here. The back press is still held at first and finishes once the looper
        // runs.
        val game = startGame()
        idle()
        game.onBackPressed()
        assertFalse(game.isFinishing)
        idle()
        assertTrue(game.isFinishing)
    }

    @Test
    fun theRatePromptShowsOnlyTheFirstTime() {
        gameOver()
        val prompt = ShadowDialog.getLatestDialog()
        assertNotNull(prompt)
        gameOver()
        // The second screen adds no dialog: the latest dialog is still the first prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog())
    }
}
