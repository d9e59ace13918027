/*
 * Routes the Google Mobile Ads full-screen callbacks into flag changes and UI work on the main
 * activity. The kind given at construction selects the branch in every callback. Kind 0 treats
 * host as the MainActivity itself. Any other kind treats host as an AppOpenAdCallback and reaches
 * the activity through its activity field. Flags such as appOpenAdShowing, purchaseInProgress and
 * appOpenLoading are shared activity state, and UI updates are handed to runOnUiThread as
 * runnables.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import app.core.AppStatus;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

    public final class AdCallback extends FullScreenContentCallback {
        /**
         * Selects the branch; if it does not match the host's real type, the casts below throw
         * ClassCastException.
         */
        public final int kind;
        public final Object host;

        public AdCallback(Object host, int kind) {
            this.kind = kind;
            this.host = host;
        }

        @Override
        public final void onAdDismissedFullScreenContent() {
            switch (this.kind) {
                case 0:
                    MainActivity activity = (MainActivity) this.host;
                    // Clears the reference to the dismissed ad. If either the app open or the
                    // interstitial flag is set, the pending flow resumes through continueAfterAd;
                    // otherwise the notification snackbar is posted to the UI thread.
                    activity.rewardedAd = null;
                    if (activity.appOpenAdShowing || activity.interstitialAdShowing) {
                        activity.continueAfterAd();
                    } else {
                        activity.runOnUiThread(new NotifySnackbarRunnable(this));
                    }
                    // Reset only after the check above has read it, so the flag still decides
                    // between continueAfterAd and the snackbar.
                    activity.appOpenAdShowing = false;
                    return;
                default:
                    MainActivity activity2 = ((AppOpenAdCallback) this.host).activity;
                    activity2.purchaseInProgress = false;
                    activity2.appOpenLoading = false;
                    // ViewShowRunnable gets 0 here and 1 in the failure path below, so the two
                    // outcomes reach it with different kinds.
                    activity2.runOnUiThread(new ViewShowRunnable(this, 0));
                    return;
            }
        }

        @Override
        public final void onAdFailedToShowFullScreenContent(AdError error) {
            switch (this.kind) {
                case 0:
                    MainActivity activity = (MainActivity) this.host;
                    activity.appOpenAdShowing = false;
                    // The failure snackbar is posted whether or not analytics is available; only
                    // the event logging depends on it.
                    activity.runOnUiThread(new AdFailedSnackbarRunnable(this));
                    String errorMsg = "Rewarded Video - onAdFailedToShowFullScreenContent: " + error;
                    if (activity.analytics != null) {
                        Bundle bundle = new Bundle();
                        app.core.Helpers.putDevice(new StringBuilder().append(Build.MANUFACTURER).append(" / "), Build.MODEL, bundle, "device");
                        AppStatus.getInstance(MainActivityBase.appContext);
                        bundle.putString("android_os", AppStatus.getSystemInfo());
                        // Text values go through Helpers.truncate with a limit of 99, and empty
                        // installer names fall back to fixed placeholder strings.
                        bundle.putString("error_type", errorMsg != null ? app.core.Helpers.truncate(errorMsg, 99) : "errorMsg is null");
                        AppStatus.getInstance(MainActivityBase.appContext);
                        String installingPkg = AppStatus.getInstallerPackage();
                        AppStatus.getInstance(MainActivityBase.appContext);
                        String initiatingPkg = AppStatus.getInitiatingInstaller();
                        bundle.putString("installer_package", !TextUtils.isEmpty(installingPkg) ? app.core.Helpers.truncate(installingPkg, 99) : "installer unknown");
                        bundle.putString("initiating_package", !TextUtils.isEmpty(initiatingPkg) ? app.core.Helpers.truncate(initiatingPkg, 99) : "initiator unknown");
                        // All fields are gathered into one bundle and sent as a single ad_error
                        // event.
                        activity.analytics.logEvent("ad_error", bundle);
                    }
                    return;
                default:
                    MainActivity activity2 = ((AppOpenAdCallback) this.host).activity;
                    activity2.purchaseInProgress = false;
                    // A failed app open ad clears the purchase flag and dismisses the ad-loading
                    // dialog, just as a shown ad does.
                    activity2.dismissAdLoadingDialog();
                    activity2.appOpenLoading = false;
                    activity2.runOnUiThread(new ViewShowRunnable(this, 1));
                    return;
            }
        }

        @Override
        public final void onAdShowedFullScreenContent() {
            switch (this.kind) {
                case 0:
                    ((MainActivity) this.host).appOpenAdShowing = false;
                    return;
                default:
                    MainActivity activity = ((AppOpenAdCallback) this.host).activity;
                    // Set while the app open ad is on screen; both the dismissal branch and the
                    // failure branch clear it again.
                    activity.purchaseInProgress = true;
                    activity.dismissAdLoadingDialog();
                    return;
            }
        }
    }
