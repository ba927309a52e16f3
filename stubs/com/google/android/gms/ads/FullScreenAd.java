// Stand-in for Google Mobile Ads (not served by the registry): the shared part of the app-open,
// interstitial and rewarded ads. A load answers later on the main thread with an ad; show()
// returns at once, and the ad then reports shown and dismissed on the main thread to the callback
// that it holds at that time, as a full-screen ad would.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback fullScreenContentCallback;

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * Loads here never fail, unlike real loads, which can report an error.
     */
    protected static <AdT> void answerLater(AdLoadCallback<AdT> callback, AdT ad) {
        MAIN.post(() -> callback.onAdLoaded(ad));
    }

    /** Reports shown, then runs whileShown (a reward), then reports dismissed. */
    protected void showThen(Runnable whileShown) {
        MAIN.post(() -> {
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent();
            if (whileShown != null) whileShown.run();
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }
}
