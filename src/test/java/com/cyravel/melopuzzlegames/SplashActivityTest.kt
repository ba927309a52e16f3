package com.cyravel.melopuzzlegames

import android.content.Context
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import com.cyravel.BirdPicturePuzzleGamesFree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun firstLaunchAsksConsentThenStartOpensTheList() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog.findViewById(R.id.dialogText))
        dialog.findViewById<Button>(R.id.btnOk).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val start = splash.findViewById<Button>(R.id.startButton)
        assertEquals(View.VISIBLE, start.visibility)
        start.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
