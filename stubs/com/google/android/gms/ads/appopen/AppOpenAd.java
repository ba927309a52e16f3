// Stand-in for Google Mobile Ads (not served by the registry): an app-open ad.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class AppOpenAd extends FullScreenAd {
    public static abstract class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        // Always succeeds and ignores its arguments, unlike the real SDK.
        answerLater(callback, new AppOpenAd());
    }

    public void show(Activity activity) {
        showThen(null);
    }
}
