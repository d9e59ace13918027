/*
 * Builds and loads an anchored adaptive banner into the activity's bannerLayout, replacing the
 * previous AdView. It polls once per second until the activity's adLoading flag is true. It then
 * sizes the banner from the layout width, builds a request from the adRequestBuilder stored by
 * AdInitListener, and attaches a BannerAdListener to handle the load outcome. Each failure path
 * shows the ad containers through UiUpdateRunnable and logs an ad_error event when analytics is
 * set, and a missing builder also retries after two seconds. AdInitListener,
 * BannerVisibilityRunnable and UiUpdateRunnable post it through runOnUiThread because it creates
 * and changes views.
 */
package app.mirror.ui;

import android.view.ViewGroup;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import app.core.Helpers;

import app.core.AppStatus;
import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

public final class BannerLoader implements Runnable {
    public final MainActivity activity;

    public BannerLoader(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // While adLoading is false nothing is built. UiUpdateRunnable type 0 posts a fresh
        // BannerLoader after 1000 ms, so this check repeats every second until the flag turns
        // true.
        if (!mainActivity.adLoading) {
            Handler handler = new Handler();
            handler.postDelayed(new UiUpdateRunnable(this, 0), 1000L);
        } else {
            // The previous AdView is removed first so that repeated runs, such as retries after
            // failures, leave only one banner in the layout.
            mainActivity.bannerLayout.removeView(mainActivity.adView);
            // Each run creates a new AdView on the application context, with its own
            // BannerAdListener that points back to this loader.
            mainActivity.adView = new AdView(MainActivityBase.appContext);
            String adUnitId = mainActivity.getResources().getString(R.string.adId_2);
            mainActivity.adView.setAdUnitId(adUnitId);
            mainActivity.adView.setAdListener(new BannerAdListener(BannerLoader.this));
            Display display = mainActivity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            // bannerLayout reports a width of 0 before it has been laid out, so the screen width
            // in pixels is used instead.
            float width = mainActivity.bannerLayout.getWidth();
            if (width == 0.0F) {
                width = (float) outMetrics.widthPixels;
            }
            // The adaptive size call takes a width in dp. For example, 1080 px at density 2.75
            // gives (int) 392.7 = 392 dp.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mainActivity, (int) (width / density));
            // Width, height and pixel height must all be positive. Otherwise the last branch logs
            // the problem and shows the containers without loading anything.
            if (adSize.getWidth() > 0 && adSize.getHeight() > 0 && adSize.getHeightInPixels(MainActivityBase.appContext) > 0) {
                // The container height is set to the banner's pixel height so the layout reserves
                // exactly the banner's space.
                mainActivity.bannerLayout.getLayoutParams().height = adSize.getHeightInPixels(MainActivityBase.appContext);
                mainActivity.adView.setAdSize(adSize);
                // A new request is built from the stored builder instead of reusing the earlier
                // adRequest. If no builder has been stored yet, the else branch retries later.
                AdRequest.Builder adRequestBuilder = mainActivity.adRequestBuilder;
                if (adRequestBuilder != null) {
                    AdRequest adRequest = adRequestBuilder.build();
                    mainActivity.adRequest = adRequest;
                    if (adRequest != null) {
                        mainActivity.adView.loadAd(adRequest);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        mainActivity.adView.setLayoutParams(layoutParams);
                        // Blocking descendant focus keeps the ad's inner views from taking focus.
                        mainActivity.adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        mainActivity.bannerLayout.addView(mainActivity.adView);
                    } else {
                        mainActivity.runOnUiThread(new UiUpdateRunnable(BannerLoader.this, 2));
                        String requestErrorMsg = "Banner - admobAdRequest is null";
                        if (mainActivity.analytics != null) {
                            Bundle eventBundle = new Bundle();
                            Helpers.putDevice(new StringBuilder().append(Build.MANUFACTURER).append(" / "), Build.MODEL, eventBundle, "device");
                            AppStatus.getInstance(MainActivityBase.appContext);
                            eventBundle.putString("android_os", AppStatus.getSystemInfo());

                            // 31 is the full length of this message, so the whole text is kept.
                            eventBundle.putString("error_type", requestErrorMsg.substring(0, Math.min(31, 99)));
                            AppStatus.getInstance(MainActivityBase.appContext);
                            String installer = AppStatus.getInstallerPackage();
                            AppStatus.getInstance(MainActivityBase.appContext);
                            String pkg = AppStatus.getInitiatingInstaller();
                            eventBundle.putString("installer_package",
                                    TextUtils.isEmpty(installer) ? "installer unknown" : Helpers.truncate(installer, 99));
                            eventBundle.putString("initiating_package",
                                    TextUtils.isEmpty(pkg) ? "initiator unknown" : Helpers.truncate(pkg, 99));

                            mainActivity.analytics.logEvent("ad_error", eventBundle);
                        }
                    }

                } else {
                    // Type 3 shows both containers now, and type 4 posts a new BannerLoader after
                    // 2000 ms, which gives initialization time to store a builder.
                    mainActivity.runOnUiThread(new UiUpdateRunnable(BannerLoader.this, 3));
                    Handler handler = new Handler();
                    handler.postDelayed(new UiUpdateRunnable(BannerLoader.this, 4), 2000L);
                    String builderErrorMsg = "Banner Ad - loadAdBanner: adRequestBuilder is null";
                    if (mainActivity.analytics != null) {
                        Bundle eventBundle = new Bundle();
                        Helpers.putDevice(new StringBuilder().append(Build.MANUFACTURER).append(" / "), Build.MODEL, eventBundle, "device");
                        AppStatus.getInstance(MainActivityBase.appContext);
                        eventBundle.putString("android_os", AppStatus.getSystemInfo());
                        // 50 is this message's full length, so nothing is cut.
                        eventBundle.putString("error_type", builderErrorMsg.substring(0, Math.min(50, 99)));
                        AppStatus.getInstance(MainActivityBase.appContext);
                        String installer = AppStatus.getInstallerPackage();
                        AppStatus.getInstance(MainActivityBase.appContext);
                        String pkg = AppStatus.getInitiatingInstaller();
                        eventBundle.putString("installer_package",
                                TextUtils.isEmpty(installer) ? "installer unknown" : Helpers.truncate(installer, 99));
                        eventBundle.putString("initiating_package",
                                TextUtils.isEmpty(pkg) ? "initiator unknown" : Helpers.truncate(pkg, 99));

                        mainActivity.analytics.logEvent("ad_error", eventBundle);
                    }
                }
            } else {
                String adSizeErrorMsg = "Banner - adSize is null or <= 0";
                if (mainActivity.analytics != null) {
                    Bundle eventBundle = new Bundle();
                    Helpers.putDevice(new StringBuilder().append(Build.MANUFACTURER).append(" / "), Build.MODEL, eventBundle, "device");
                    AppStatus.getInstance(MainActivityBase.appContext);
                    eventBundle.putString("android_os", AppStatus.getSystemInfo());
                    // 31 equals the message length, so the text is unchanged.
                    adSizeErrorMsg = adSizeErrorMsg.substring(0, Math.min(31, 99));
                    eventBundle.putString("error_type", adSizeErrorMsg);
                    AppStatus.getInstance(MainActivityBase.appContext);
                    String installer = AppStatus.getInstallerPackage();
                    AppStatus.getInstance(MainActivityBase.appContext);
                    String pkg = AppStatus.getInitiatingInstaller();
                    eventBundle.putString("installer_package",
                            TextUtils.isEmpty(installer) ? "installer unknown" : Helpers.truncate(installer, 99));
                    eventBundle.putString("initiating_package",
                            TextUtils.isEmpty(pkg) ? "initiator unknown" : Helpers.truncate(pkg, 99));

                    mainActivity.analytics.logEvent("ad_error", eventBundle);
                }

                // The containers are shown after the event is logged, and this path schedules no
                // retry.
                mainActivity.runOnUiThread(new UiUpdateRunnable(BannerLoader.this, 1));
            }
        }
    }
}
