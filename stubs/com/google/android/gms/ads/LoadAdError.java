// Stand-in for the AdMob SDK (Google Mobile Ads): not the real library.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
