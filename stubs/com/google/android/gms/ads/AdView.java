// Stand-in for the AdMob SDK (Google Mobile Ads): not the real library. A plain placeholder banner
// view: loadAd fills it with a flat colour and tells its AdListener onAdLoaded (on the main looper).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final int PLACEHOLDER_COLOR = Color.rgb(224, 224, 224);

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        // Can be set again here, whereas the SDK's AdView throws IllegalStateException on a second
        // call.
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        final AdListener listener = adListener;
        // A missing size or unit id reaches the listener as onAdFailedToLoad, whereas the SDK's
        // loadAd throws IllegalStateException in that case.
        if (adSize == null || TextUtils.isEmpty(adUnitId)) {
            Log.i(MobileAds.TAG, "AdView load failed: ad size and ad unit id must be set");
            if (listener != null) {
                PlaceholderAds.post(() -> listener.onAdFailedToLoad(new LoadAdError(1, "Invalid request: ad size and ad unit id must be set")));
            }
            return;
        }
        Log.i(MobileAds.TAG, "AdView loaded placeholder for " + adUnitId);
        PlaceholderAds.post(() -> {
            setBackgroundColor(PLACEHOLDER_COLOR);
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = View.resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec);
        int height = View.resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
