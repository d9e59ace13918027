// Stand-in for the AdMob SDK (Google Mobile Ads): not the real library. A load answers with a plain
// placeholder ad; show() reports shown, then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.PlaceholderAds;

public class InterstitialAd {
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        PlaceholderAds.answerLoad("InterstitialAd", adUnitId, loadCallback, new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        // The Activity is ignored and nothing is drawn, only the callbacks run, unlike the SDK's
        // interstitial.
        if (PlaceholderAds.show("InterstitialAd", shown, fullScreenContentCallback, null)) {
            shown = true;
        }
    }
}
