// Stand-in for the AdMob SDK (Google Mobile Ads): not the real library. A request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * Holds no settings, whereas the SDK's builder also takes keywords, a content URL and extras.
     */
    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
