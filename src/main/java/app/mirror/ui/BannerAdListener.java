/*
 * Reacts to banner load results for a BannerLoader. A successful load hides adLayout and keeps the
 * banner shown. A failure shows both containers, schedules a full reload in 30 seconds and records
 * an ad_error analytics event with device, OS and installer details. Visibility changes go through
 * BannerVisibilityRunnable posted to the UI thread, and the other callbacks do nothing.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import app.core.Helpers;

import app.core.AppStatus;
import de.zallarex.screen.mirroring.app.roku.MainActivity;

public final class BannerAdListener extends AdListener {
    public final BannerLoader owner;

    public BannerAdListener(BannerLoader owner) {
        this.owner = owner;
    }

    @Override
    public final void onAdClicked() {
    }

    @Override
    public final void onAdClosed() {
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        MainActivity mainActivity = this.owner.activity;
        mainActivity.runOnUiThread(new BannerVisibilityRunnable(this, 0));
        Handler handler = new Handler();
        // Type 1 runs a new BannerLoader after 30000 ms, so each failure starts one further
        // attempt. This Handler uses the looper of the thread that delivers the callback.
        handler.postDelayed(new BannerVisibilityRunnable(this, 1), 30000L);
        String errorMsg = "Banner - onAdFailedToLoad: " + error;
        // Without an analytics instance the error goes unreported, but the retry above is already
        // scheduled.
        if (mainActivity.analytics != null) {
            Bundle eventBundle = new Bundle();
            Helpers.putDevice(new StringBuilder().append(Build.MANUFACTURER).append(" / "), Build.MODEL, eventBundle, "device");
            AppStatus.getInstance(MainActivityBase.appContext);
            eventBundle.putString("android_os", AppStatus.getSystemInfo());

            eventBundle.putString("error_type",
                    errorMsg != null ? Helpers.truncate(errorMsg, 99) : "errorMsg is null");

            AppStatus.getInstance(MainActivityBase.appContext);
            String pkg = AppStatus.getInstallerPackage();
            AppStatus.getInstance(MainActivityBase.appContext);
            String initPkg = AppStatus.getInitiatingInstaller();
            eventBundle.putString("installer_package",
                    TextUtils.isEmpty(pkg) ? "installer unknown" : Helpers.truncate(pkg, 99));
            eventBundle.putString("initiating_package",
                    TextUtils.isEmpty(initPkg) ? "initiator unknown" : Helpers.truncate(initPkg, 99));

            mainActivity.analytics.logEvent("ad_error", eventBundle);
        }

    }

    @Override
    public final void onAdImpression() {
    }

    @Override
    public final void onAdLoaded() {
        this.owner.activity.runOnUiThread(new BannerVisibilityRunnable(this, 2));
    }

    @Override
    public final void onAdOpened() {
    }
}
