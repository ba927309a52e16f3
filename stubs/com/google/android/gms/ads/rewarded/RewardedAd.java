// Stand-in for Google Mobile Ads (not served by the registry): a rewarded ad, which pays its
// reward to the listener while it is shown.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedAdLoadCallback callback) {
        answerLater(callback, new RewardedAd());
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Pays on every show, while a real ad pays only once earned.
        showThen(() -> listener.onUserEarnedReward(new RewardItem(1, "reward")));
    }
}
