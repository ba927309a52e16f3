/*
 * Robolectric tests of the splash screen: whether a consent dialog shows depends on the SIM
 * country, and the start button waits for it to be answered. country sets the SIM country ISO code
 * on the shadowed TelephonyManager. The tests use "de" for a country where consent is asked and
 * "us" for one where it is not. A further test checks that two waits on the app-open ad load are
 * both answered.
 */
package com.cyravel.melopuzzlegames

import a2.SoundHelper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import com.cyravel.BirdPicturePuzzleGamesFree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun country(iso: String) = shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso(iso)

    @Test
    fun firstLaunchAsksConsentThenStartOpensTheListAndALaterLaunchDoesNotAsk() {
        country("de")
        val splash = start(SplashActivity::class.java)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        // The consent dialog is recognised by its dialogText view. Until it is answered, the start
        // button stays invisible.
        assertNotNull(dialog.findViewById(R.id.dialogText))
        val start = splash.findViewById<Button>(R.id.startButton)
        assertEquals(View.INVISIBLE, start.visibility)
        dialog.findViewById<Button>(R.id.btnOk).performClick()
        // One second after OK, the start button is expected to be visible.
        idle(1000)
        assertEquals(View.VISIBLE, start.visibility)
        start.performClick()
        idle()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(splash.isFinishing)

        start(SplashActivity::class.java)
        idle()
        // A later launch adds no dialog: the latest dialog is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun everySplashWaitingOnTheAppOpenAdLoadIsToldWhenItEnds() {
        // Built but not set up, because only the activity object is needed as an argument.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).get()
        val told = ArrayList<Int>()
        // The second load is asked for while the first is still waiting. Both listeners must be
        // told, in the order 1 then 2.
        for (i in 1..2) (app as BaseApplication).loadAppOpenAd(splash, object : SoundHelper.AdFinishedListener {
            override fun onAdFinished() { told.add(i) }
        })
        idle()
        assertEquals(listOf(1, 2), told)
    }

    @Test
    fun noConsentIsAskedOutsideTheEeaAndBackLeaves() {
        country("us")
        val splash = start(SplashActivity::class.java)
        idle(1000)
        // With no dialog at all, the start button shows after a second.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(View.VISIBLE, splash.findViewById<Button>(R.id.startButton).visibility)
        splash.onBackPressed()
        // Back on the splash finishes it.
        assertTrue(splash.isFinishing)
    }
}
