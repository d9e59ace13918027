// Stand-in for the AdMob SDK (Google Mobile Ads): not the real library. Shared placeholder logic of
// the full-screen ad stand-ins: callbacks go to the main looper, as the SDK delivers them there.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public final class PlaceholderAds {
    private static Handler mainHandler;

    private PlaceholderAds() {
    }

    public static synchronized void post(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    /** Answers a load: a placeholder ad when an ad unit id is given, otherwise a failed load. */
    public static <AdT> void answerLoad(String kind, String adUnitId, AdLoadCallback<AdT> callback, AdT ad) {
        if (callback == null) {
            return;
        }
        // Only an empty id fails here; the SDK can also fail a load for network errors or no fill.
        if (TextUtils.isEmpty(adUnitId)) {
            Log.i(MobileAds.TAG, kind + " load failed: no ad unit id");
            post(() -> callback.onAdFailedToLoad(new LoadAdError(1, "Invalid request: missing ad unit id")));
        } else {
            Log.i(MobileAds.TAG, kind + " loaded placeholder for " + adUnitId);
            post(() -> callback.onAdLoaded(ad));
        }
    }

    /**
     * Plays a placeholder full-screen ad: shown, then (when given) the reward step, then dismissed, each
     * posted in turn. An ad is shown once; a second show fails to show.
     */
    public static boolean show(String kind, boolean alreadyShown, FullScreenContentCallback callback, Runnable afterShown) {
        if (alreadyShown) {
            Log.i(MobileAds.TAG, kind + " show refused: already shown");
            if (callback != null) {
                post(() -> callback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown")));
            }
            return false;
        }
        Log.i(MobileAds.TAG, kind + " showing placeholder");
        post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            if (afterShown != null) {
                afterShown.run();
            }
            // Dismissal follows on the next main-looper turn, where the SDK waits until the user
            // closes the ad.
            post(() -> {
                Log.i(MobileAds.TAG, kind + " placeholder dismissed");
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            });
        });
        return true;
    }
}
