/*
 * Runs the launch screen: it plays a splash animation, shows a one-time consent dialog when
 * needed, and then starts ad loading. Once AdMob finishes initializing, a timer and an app-open ad
 * load run side by side. Whichever finishes first reveals the start button, and `continueShown`
 * makes the second one do nothing. Tapping the button asks the application to show its app-open
 * ad, and only when that reports completion does the screen open `MainActivity` and finish.
 */
package com.cyravel.melopuzzlegames

import a2.PrefsHelper
import a2.SoundHelper
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.google.android.gms.ads.MobileAds
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.inmobi.sdk.InMobiSdk
import databinding.SplashBinding
import helpers.ConsentChecker

class SplashActivity : AppCompatActivity() {
    private lateinit var binding: SplashBinding
    /**
     * Set to the current time in milliseconds each time `startAdLoading` begins.
     */
    private var adStartTime: Long = 0
    /**
     * Stays true once set, so the button is revealed at most once per activity instance, whether
     * the ad callback or the timer fires first.
     */
    private var continueShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.startButton.setOnClickListener {
            // Hiding the tapped button right away keeps a second tap from asking for the ad again
            // while the first request is running.
            it.visibility = View.INVISIBLE
            (application as? BaseApplication)?.showAppOpenAdThen(this,
                object : BaseApplication.OnShowAdCompleteListener {
                    override fun onShowAdComplete() {
                        proceedToMain()
                    }
                }
            )
        }
        binding.splashAnimation.setAnimation("splash_animation.json")
        // Both branches end in `startAdLoading`, so while the dialog is open no ad SDK is
        // initialized.
        if (needsGdprConsent()) {
            showGdprDialog()
        } else {
            startAdLoading()
        }
    }

    private fun needsGdprConsent(): Boolean {
        val show = PrefsHelper.getValue(this, PrefsHelper.prefsName(), PrefsHelper.gdprKey(),
            true
        )
        // The stored flag defaults to true, so it is true until one of the dialog paths saves
        // false. `ConsentChecker` is consulted only while the flag is still true.
        return show && ConsentChecker.check(this)
    }

    private fun showGdprDialog() {
        try {
            // The dialog cannot be cancelled, so the OK button is its only exit. `apply` runs on
            // the dialog that `show()` returns, so each `findViewById` searches the dialog's own
            // layout.
            MaterialAlertDialogBuilder(this, R.style.RoundedMaterialAlertDialog)
                .setView(R.layout.dialog_gdpr)
                .setCancelable(false)
                .show()
                .apply {
                    findViewById<TextView>(R.id.dialogText)?.setText(R.string.dialogContent)
                    findViewById<TextView>(R.id.dialogText)
                        ?.movementMethod = LinkMovementMethod.getInstance()
                    findViewById<Button>(R.id.btnOk)?.setOnClickListener {
                        dismiss()
                        PrefsHelper.putValue(this@SplashActivity,
                            PrefsHelper.prefsName(), PrefsHelper.gdprKey(), false
                        )
                        startAdLoading()
                    }
                }
        } catch (e: Exception) {
            // If the dialog cannot be built, the error is reported, the flag is cleared and
            // loading continues, so the splash screen does not stall.
            FirebaseCrashlytics.getInstance().recordException(e)
            PrefsHelper.putValue(this, PrefsHelper.prefsName(),
                PrefsHelper.gdprKey(), false)
            startAdLoading()
        }
    }

    private fun startAdLoading() {
        binding.splashAnimation.visibility = View.VISIBLE
        binding.splashAnimation.playAnimation()
        adStartTime = System.currentTimeMillis()
        // The timer and the ad load start only inside this callback, so the 8000 ms window is
        // measured from AdMob being ready.
        MobileAds.initialize(this) { status ->
            Log.d("appdebug", "startAnimationAndLoadAds: Admob is initialized!!!!")
            Log.d("appdebug", "startAnimationAndLoadAds: is inMobi Initialized ---> ${InMobiSdk.isSDKInitialized()}")
            // For example, if the ad finishes after 3 s, the button is shown then, and at 8 s this
            // check finds `continueShown` true and does nothing.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isFinishing && !continueShown) {
                    Log.d("appdebug", "Ads did not finished loading in MAX_AD_LOADING_TIME")
                    showContinueButton()
                }
            }, 8000L)
            (application as? BaseApplication)?.loadAppOpenAd(this,
                object : SoundHelper.AdFinishedListener {
                    override fun onAdFinished() {
                        // The ad can finish after the user has already left with the back button.
                        if (isFinishing) return
                        Log.d("appdebug", "openAdFinished: Callback called")
                        showContinueButton()
                    }
                }
            )
        }
    }

    fun showContinueButton() {
        if (!isFinishing && !continueShown) {
            continueShown = true
            binding.splashAnimation.pauseAnimation()
            Log.d("appdebug", "showContinueButton: Called")
            binding.startButton.visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After finishing, the application is also told that the splash screen was exited.
        finish()
        (application as? BaseApplication)?.onSplashExited()
    }

    private fun proceedToMain() {
        PrefsHelper.putValue(this, PrefsHelper.prefsName(), PrefsHelper.sessionKey(), 0)
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing takes the splash screen off the back stack, so pressing back in `MainActivity`
        // does not return here.
        finish()
    }
}
