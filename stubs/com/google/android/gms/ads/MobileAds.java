// Stand-in for the AdMob SDK (Google Mobile Ads): not the real library. No ad network is contacted;
// initialize only answers its listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    static final String TAG = "AdsStandIn";

    private static final InitializationStatus READY = new InitializationStatus() { };

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i(TAG, "initialize (stand-in, no ad network)");
        if (listener != null) {
            PlaceholderAds.post(() -> listener.onInitializationComplete(READY));
        }
    }
}
