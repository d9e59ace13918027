/*
 * Handles the result of loading an interstitial ad for the MainActivity reached through a
 * RewardedLoadCallback. On success it stores the ad, attaches the activity's full-screen callback,
 * shows the ad, and sets the showing flag. On failure it clears the ad state, runs UiRunnable mode
 * 6 and logs an ad_error analytics event with device, system and installer details.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.core.AppStatus;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import app.core.Helpers;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

/**
 * Loaded after a rewarded ad fails. Both success and failure end with dismissAdLoadingDialog.
 */
public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {

   /**
    * Only its activity field is read, to reach the MainActivity whose ad fields are updated.
    */
   public final RewardedLoadCallback parent;

   public InterstitialLoadCallback(RewardedLoadCallback parent) {
      this.parent = parent;
   }

   @Override
   public final void onAdFailedToLoad(LoadAdError loadAdError) {
      Log.i(MainActivity.class.getName(), loadAdError.getMessage());

      MainActivity mainActivity = this.parent.activity;
      // The ad reference and showing flag are cleared before the ad-loading dialog is dismissed.
      mainActivity.interstitialAd = null;
      mainActivity.interstitialAdShowing = false;
      mainActivity.dismissAdLoadingDialog();
      String errorMsg = "Interstitial - onAdFailedToLoad: " + loadAdError;
      mainActivity.runOnUiThread(new UiRunnable(mainActivity, 6));
      if (mainActivity.analytics != null) {
         Bundle params = new Bundle();
         Helpers.putDevice(new StringBuilder().append(Build.MANUFACTURER).append(" / "), Build.MODEL, params, "device");
         AppStatus.getInstance(MainActivityBase.appContext);
         params.putString("android_os", AppStatus.get_system_info());
         // The LoadAdError is joined into errorMsg, and error_type passes through Helpers.truncate
         // with a limit of 99.
         params.putString("error_type", errorMsg != null ? Helpers.truncate(errorMsg, 99) : "errorMsg is null");

         AppStatus.getInstance(MainActivityBase.appContext);
         String installer = AppStatus.getInstallerPackage();

         AppStatus.getInstance(MainActivityBase.appContext);
         String initiator = AppStatus.getInitiatingInstaller();

         // A null or empty installer or initiator becomes a fixed placeholder.
         params.putString("installer_package", !TextUtils.isEmpty(installer) ? Helpers.truncate(installer, 99) : "installer unknown");
         params.putString("initiating_package", !TextUtils.isEmpty(initiator) ? Helpers.truncate(initiator, 99) : "initiator unknown");

         mainActivity.analytics.logEvent("ad_error", params);
      }
   }

   @Override
   public final void onAdLoaded(InterstitialAd interstitialAd) {
      MainActivity mainActivity = this.parent.activity;
      mainActivity.interstitialAd = interstitialAd;
      Log.i(MainActivity.class.getName(), "onAdLoaded");
      // The callback is attached before show, so the activity's adCallback receives the ad's
      // full-screen events.
      mainActivity.interstitialAd.setFullScreenContentCallback(mainActivity.adCallback);
      if (mainActivity.interstitialAd != null) {
         // The ad is shown on the static MainActivityBase.instance, not on the stored activity.
         mainActivity.interstitialAd.show(MainActivityBase.instance);
      }

      // interstitialAdShowing is set after show() is called, and the loading dialog is dismissed
      // after that.
      mainActivity.interstitialAdShowing = true;
      mainActivity.dismissAdLoadingDialog();
   }
}
