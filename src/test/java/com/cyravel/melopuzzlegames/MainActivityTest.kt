/*
 * Robolectric tests of the puzzle list screen: tapping an item, switching category tabs, the info
 * panel and a locked item. tapPuzzle idles before the click so the list has holders, and again
 * after it so the start is recorded. It then returns the next started intent, or null. The
 * category switch changes BaseApplication.puzzleArrayList itself, which the tests read directly.
 */
package com.cyravel.melopuzzlegames

import a2.InfoFragment
import a2.PrefsHelper
import a2.PuzzleItem
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.cyravel.melopuzzlegames.controls.ValueSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun tapPuzzle(main: MainActivity, position: Int): Intent? {
        idle()
        // The holder exists only once the list has laid out. The !! fails the test if it has not.
        main.findViewById<RecyclerView>(R.id.puzzleList).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
        return nextStarted()
    }

    @Test
    fun tappingAPuzzleOpensTheGameWithIt() {
        val intent = tapPuzzle(start(MainActivity::class.java), 1)!!
        assertEquals(GamePlayActivity::class.java.name, intent.component!!.className)
        assertEquals("blue square", intent.getParcelableExtra<PuzzleItem>(PuzzleItem.extraKey())!!.name)
    }

    @Test
    fun theTabsSwitchTheCategoryAndTheChoiceComesBackOnTheNextLaunch() {
        val main = start(MainActivity::class.java)
        // One click on the tabs' next button moves to the second category, index 1, whose first
        // puzzle is "purple star".
        main.findViewById<ValueSelector>(R.id.categoryTabs).findViewById<View>(R.id.valueNextButton).performClick()
        assertEquals("purple star", BaseApplication.puzzleArrayList[0].name)
        tapPuzzle(main, 0)

        val again = start(MainActivity::class.java)
        // The relaunched screen should show index 1 still selected and list "purple star" first.
        assertEquals(1, again.findViewById<ValueSelector>(R.id.categoryTabs).getSelectedIndex())
        assertEquals("purple star", tapPuzzle(again, 0)!!.getParcelableExtra<PuzzleItem>(PuzzleItem.extraKey())!!.name)
    }

    @Test
    fun theInfoButtonOpensThePanelAndBackClosesItBeforeLeaving() {
        val main = start(MainActivity::class.java)
        main.findViewById<View>(R.id.infoButton).performClick()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.infoFragmentContainer) is InfoFragment)
        main.onBackPressed()
        // The first back press removes the info fragment but keeps the activity. idle(1000) lets
        // the removal finish before the check.
        idle(1000)
        assertTrue(main.supportFragmentManager.fragments.none { it is InfoFragment })
        assertFalse(main.isFinishing)
        main.onBackPressed()
        // The second back press, with no panel open, finishes the activity.
        assertTrue(main.isFinishing)
    }

    @Test
    fun aLockedPuzzleOpensAfterTheRewardAdAndItsUnlockIsStored() {
        val main = start(MainActivity::class.java)
        BaseApplication.puzzleArrayList[1].isLocked = true
        // The puzzle is locked after start. The tap still opens id 1 after the reward and stores
        // its unlock.
        val intent = tapPuzzle(main, 1)!!
        assertEquals(1, intent.getParcelableExtra<PuzzleItem>(PuzzleItem.extraKey())!!.id)
        assertTrue(PrefsHelper.getValue(app, PrefsHelper.unlockPrefsName(), "${PrefsHelper.unlockKeyPrefix()}_1", false))
    }
}
