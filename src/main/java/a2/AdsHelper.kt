package a2

import android.app.Activity
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/** Loads the banner and the rewarded ad that unlocks a locked puzzle. */
object AdsHelper {
    /** The loaded rewarded ad; the screens show it and drop it once shown. */
    var rewardedAd: RewardedAd? = null

    /**
     * The request carries no extras or targeting.
     */
    fun loadBanner(adView: AdView, activity: Activity) {
        adView.loadAd(AdRequest.Builder().build())
    }

    /** Loads a rewarded ad into rewardedAd, then runs block, which shows it or handles its absence. */
    fun withRewardAd(activity: Activity, block: () -> Unit) {
        // Each call starts a fresh load from the resource unit id and replaces rewardedAd once it
        // ends.
        RewardedAd.load(activity, activity.getString(R.string.rewarded_ad_id), AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    block()
                }

                // block runs on failure too, with rewardedAd cleared first, so block must check
                // for null rather than find an older ad.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    rewardedAd = null
                    block()
                }
            })
    }
}
