/*
 * Holds app-wide ad state: one app open ad kept by an inner manager, and one interstitial plus the
 * shared puzzle list kept in the companion object. On creation it reads the saved category ordinal
 * from preferences and passes the matching PuzzleCategory to MainActivity.loadPuzzles. A call to
 * loadAppOpenAd answers at once, waits behind a pending load, or starts a load. A call to
 * showAppOpenAdThen shows a fresh ad or calls the completion listener straight away, and a new
 * load begins after any show ends. The interstitial is loaded into the shared field and shown by
 * showInterstitialIfNeeded on even back-to-main counts.
 */
package com.cyravel.melopuzzlegames

import a2.PrefsHelper
import a2.PuzzleCategory
import a2.PuzzleItem
import a2.SoundHelper
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Date

class BaseApplication : Application(), Application.ActivityLifecycleCallbacks {
    private var currentActivity: Activity? = null
    private lateinit var appOpenAdManager: AppOpenAdManager

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        appOpenAdManager = AppOpenAdManager()
        Log.d(TAG, "onCreate: App is created")

        // The stored value is used as an index into PuzzleCategory.values(), so it must be a valid
        // ordinal; CATEGORY1's ordinal is passed as the fallback.
        val puzzleCategory: Int =
            PrefsHelper.getValue(
                this,
                PrefsHelper.prefsName(),
                PrefsHelper.categoryKey(),
                PuzzleCategory.CATEGORY1.ordinal
            )
        MainActivity.loadPuzzles(applicationContext, PuzzleCategory.values()[puzzleCategory])
    }

    /**
     * Drops both held ads. The nulled interstitial lets the next loadInterstitial call fetch a new
     * one. Clearing the app open ad makes isAdAvailable false, so the next loadAd starts a fresh
     * request.
     */
    fun initAppOpenAds() {
        interstitialAd = null
        SoundHelper.registerLifecycle(this)
        appOpenAdManager.clearAd()
    }

    /** Leaving from the splash drops the held ads, as leaving from the puzzle list does. */
    fun onSplashExited() {
        initAppOpenAds()
    }

    override fun onActivityStarted(activity: Activity) {
        // Only track the activity while no app open ad is showing, so it is the one that shows the ad.
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    override fun onTerminate() {
        super.onTerminate()
        Log.d(TAG, "onTerminate: APP IS TERMINATED")
    }

    /**
     * The listener hears once an ad is ready or the load ends, whether or not the load succeeded.
     */
    fun loadAppOpenAd(context: Activity, onAdFinishedListener: SoundHelper.AdFinishedListener?) {
        appOpenAdManager.loadAd(context, onAdFinishedListener)
    }

    /**
     * A call made while an ad is on screen returns without calling the listener. Otherwise
     * onShowAdComplete is called right away when no fresh ad is held, or after the ad is dismissed
     * or fails to show.
     */
    fun showAppOpenAdThen(context: Activity, onShowAdComplete: OnShowAdCompleteListener) {
        appOpenAdManager.showAdIfAvailable(context, onShowAdComplete)
    }

    interface OnShowAdCompleteListener {
        fun onShowAdComplete()
    }

    /**
     * Keeps at most one app open ad and its load time. isLoadingAd and waitingListeners make
     * overlapping requests share one load. isShowingAd blocks a second show and keeps
     * onActivityStarted from changing currentActivity while the ad is up.
     */
    @Suppress("DEPRECATION")
    private inner class AppOpenAdManager {
        private var appOpenAd: AppOpenAd? = null
        private var isLoadingAd = false
        /** Listeners that asked while a load was pending; that load's callback tells them too. */
        private val waitingListeners = ArrayList<SoundHelper.AdFinishedListener>()
        var isShowingAd = false

        /** Time when we load open app ad. */
        private var loadTime: Long = 0
        /**
         * With a fresh ad held and no load running, the listener is told at once. While a load
         * runs, the listener is queued and is told when that load ends. Otherwise a new load
         * starts, and this listener plus any queued ones are told when it loads or fails. A null
         * listener is never queued.
         */
        fun loadAd(context: Context, onAdFinishedListener: SoundHelper.AdFinishedListener?) {
            Log.d(TAG, "loadOpenAppAd: STARTED")

            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoadingAd || isAdAvailable) {
                if (!isLoadingAd && isAdAvailable) {
                    onAdFinishedListener?.onAdFinished()
                } else if (onAdFinishedListener != null) {
                    waitingListeners.add(onAdFinishedListener)
                }
                Log.d(
                    TAG,
                    "loadAd: isLoadingAd || isAdAvailable() = " + (isLoadingAd || isAdAvailable) + " RETURN"
                )
                return
            }
            // Set before the request so a call arriving before the callback is queued instead of
            // starting a second load.
            isLoadingAd = true
            val request: AdRequest =
                AdRequest.Builder().build()
            AppOpenAd.load(
                context,
                context.getString(R.string.open_app_ad_id),
                request, 2, object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        // Called when an app open ad has loaded.
                        Log.d(TAG, "onOpenAppAdLoaded.")
                        appOpenAd = ad
                        isLoadingAd = false
                        onAdFinishedListener?.onAdFinished()
                        tellWaitingListeners()
                        // The four-hour freshness window checked by isAdAvailable is measured from
                        // this time.
                        loadTime = Date().time
                    }


                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Called when an app open ad has failed to load.
                        Log.d(TAG, "onOpenAppFailedToLoad: " + loadAdError.message)
                        // No ad is kept, but every waiting caller is still told, so callers go on
                        // without an ad.
                        isLoadingAd = false
                        onAdFinishedListener?.onAdFinished()
                        tellWaitingListeners()
                    }
                })
        }

        /**
         * Each queued listener is called once, then the queue is emptied so a later load does not
         * call it again.
         */
        private fun tellWaitingListeners() {
            waitingListeners.forEach { it.onAdFinished() }
            waitingListeners.clear()
        }

        /** Shows the ad if one isn't already showing. */
        fun showAdIfAvailable(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener) {
            if (isShowingAd) {
                Log.d(TAG, "The app open ad is already showing.")
                return
            }

            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable) {
                Log.d(TAG, "The app open ad is not ready yet.")
                onShowAdCompleteListener.onShowAdComplete()
                // Null means nobody waits on this refill load.
                loadAd(activity, null)
                return
            }
            Log.d(TAG, "Will show ad.")
            // Both end paths clear the ad, lower isShowingAd, call the completion listener and
            // start the next load, so a held ad is shown at most once.
            appOpenAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    // Set the reference to null so isAdAvailable() returns false.
                    appOpenAd = null
                    isShowingAd = false
                    Log.d(TAG, "on APPOpenAd DismissedFullScreenContent.")
                    onShowAdCompleteListener.onShowAdComplete()
                    loadAd(activity, null)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    // Set the reference to null so isAdAvailable() returns false.
                    appOpenAd = null
                    isShowingAd = false
                    Log.d(TAG, "onAdFailedToShowFullScreenContent: " + adError.message)
                    onShowAdCompleteListener.onShowAdComplete()
                    loadAd(activity, null)
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Log.d(TAG, "onAdShowedFullScreenContent.")
                }
            })
            // Raised before show so a second showAdIfAvailable call, or onActivityStarted, already
            // sees the ad as on screen.
            isShowingAd = true
            appOpenAd!!.show(activity)
        }

        /** Check if ad exists and can be shown.  */
        private val isAdAvailable: Boolean
            get() = appOpenAd != null && wasLoadedWithinHours(4)

        /** Check if ad was loaded less than n hours ago.  */
        private fun wasLoadedWithinHours(numHours: Long): Boolean {
            // Plain wall-clock difference; while loadTime is still 0 the difference is the whole
            // epoch time, so the check fails.
            val dateDifference = Date().time - loadTime
            val numMilliSecondsPerHour: Long = 3600000
            // For 4 hours the limit is 3,600,000 × 4 = 14,400,000 ms; an ad exactly that old
            // already fails because the test is strict.
            return dateDifference < numMilliSecondsPerHour * numHours
        }

        /**
         * Only drops the reference; isLoadingAd and the waiting listeners are untouched, so a
         * running load still completes and stores its ad.
         */
        fun clearAd() {
            appOpenAd = null
        }
    }

    companion object {
        private const val TAG = "BaseApplication"

        /**
         * Shared puzzle list; GameOver indexes it by puzzle id and by a stored index, and saves
         * and restores it with its instance state.
         */
        var puzzleArrayList = ArrayList<PuzzleItem>()

        // INTERSTITIAL

        var interstitialAd: InterstitialAd? = null
        /**
         * Only a held ad blocks a new request; the result reaches interstitialAd through
         * InterstitialLoadCallback.
         */
        fun loadInterstitial(context: Context) {
            if (interstitialAd != null) {
                Log.d(TAG, "Interstitial is not null, aborting load...")
                return
            }
            val adRequest: AdRequest =
                AdRequest.Builder().build()
            InterstitialAd.load(
                context,
                context.getString(R.string.interstitial_ad_id),
                adRequest,
                InterstitialLoadCallback()
            )
        }

        // Shows the interstitial on every second return, if one is loaded
        fun showInterstitialIfNeeded(context: Activity): Boolean {
            val noOfGetBackToMainActivity = SoundHelper.getBackToMainCount(context)
            Log.d(TAG, "showInterstitialIfNeeded: noOfGetBackToMainActivity = $noOfGetBackToMainActivity")
            // With an ad held, counts 2, 4 and 6 show it and count 3 returns false. True means
            // show was called. The ad is not cleared here; callers null interstitialAd in their
            // own dismiss callbacks.
            if (interstitialAd != null && noOfGetBackToMainActivity % 2 == 0) {
                interstitialAd!!.show(context)
                Log.d(TAG, "showInterstitialIfNeeded: INTERSTITIAL NEEDS TO BE SHOWN")
                return true
            }
            Log.d(TAG, "showInterstitialIfNeeded: INTERSTITIAL WILL NOT BE SHOWN")
            return false
        }

        /**
         * Writes the companion field directly: a loaded ad replaces it, and a failure sets it to
         * null.
         */
        private class InterstitialLoadCallback : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitial: InterstitialAd) {
                super.onAdLoaded(interstitial)
                Log.d(TAG, "onAdLoaded: INTERSTITIAL LOADED")
                interstitialAd = interstitial
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                super.onAdFailedToLoad(error)
                Log.d(TAG, "onAdLoaded: INTERSTITIAL FAILED TO LOAD")
                interstitialAd = null
            }
        }
    }
}
