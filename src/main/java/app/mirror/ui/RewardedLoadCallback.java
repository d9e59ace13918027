/*
 * Receives the result of loading a rewarded ad for a MainActivity. On success it stores the ad,
 * dismisses the ad-loading dialog, and shows the ad with the activity's full-screen callback and
 * reward listener. On failure it clears the rewarded ad, logs an ad_error analytics event, and
 * starts an interstitial load with the same request. That load's result goes to
 * InterstitialLoadCallback, which reaches the activity through this object.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.core.AppStatus;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import app.core.Helpers;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

public final class RewardedLoadCallback extends RewardedAdLoadCallback {

   /**
    * The activity whose ad fields and dialogs are updated; InterstitialLoadCallback also reads it
    * through this field.
    */
   public final MainActivity activity;

   public RewardedLoadCallback(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onAdFailedToLoad(LoadAdError loadAdError) {
      MainActivity mainActivity = activity;
      // The failed ad is dropped, and appOpenAdShowing is cleared before the fallback starts.
      mainActivity.rewardedAd = null;
      mainActivity.appOpenAdShowing = false;
      // The fallback load below reuses the activity's stored adRequest with this interstitial unit
      // id.
      String admobInterstitialAdUnitId = mainActivity.getResources().getString(R.string.admob_interstitial_ad_unit_id);
      String errorMsg = "Rewarded Video - onAdFailedToLoad: " + loadAdError;
      if (mainActivity.analytics != null) {
         Bundle params = new Bundle();
         Helpers.putDevice(new StringBuilder().append(Build.MANUFACTURER).append(" / "), Build.MODEL, params, "device");
         AppStatus.getInstance(MainActivityBase.appContext);
         params.putString("android_os", AppStatus.getSystemInfo());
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

      // Fall back to an interstitial ad
      InterstitialAd.load(MainActivityBase.appContext, admobInterstitialAdUnitId, mainActivity.adRequest, new InterstitialLoadCallback(this));
   }

   @Override
   public final void onAdLoaded(RewardedAd rewardedAd) {
      MainActivity mainActivity = activity;
      mainActivity.rewardedAd = rewardedAd;
      // The ad-loading dialog is dismissed before the ad is shown.
      mainActivity.dismissAdLoadingDialog();
      // The null branch is reached only if the load handed over a null ad; the dialog is already
      // dismissed in both cases.
      if (mainActivity.rewardedAd != null) {
         mainActivity.rewardedAd.setFullScreenContentCallback(mainActivity.adCallback);
         // show receives MainActivityBase.instance as the activity and rewardListener for the
         // earned reward; the return skips startMirroringSession.
         mainActivity.rewardedAd.show(MainActivityBase.instance, mainActivity.rewardListener);
         return;
      }
      else {
         if (mainActivity.analytics != null) {
            String errorMsg = "Rewarded Video - mAdmobRewardedAd is null";
            Bundle params = new Bundle();
            Helpers.putDevice(new StringBuilder().append(Build.MANUFACTURER).append(" / "), Build.MODEL, params, "device");
            AppStatus.getInstance(MainActivityBase.appContext);
            params.putString("android_os", AppStatus.getSystemInfo());
            int len = Math.min(errorMsg.length(), 99);
            // This message has 41 characters, so min gives 41 and the whole text fits under the 99
            // limit.
            params.putString("error_type", errorMsg.substring(0, len));

            AppStatus.getInstance(MainActivityBase.appContext);
            String installer = AppStatus.getInstallerPackage();

            AppStatus.getInstance(MainActivityBase.appContext);
            String initiator = AppStatus.getInitiatingInstaller();

            params.putString("installer_package", !TextUtils.isEmpty(installer) ? Helpers.truncate(installer, 99) : "installer unknown");
            params.putString("initiating_package", !TextUtils.isEmpty(initiator) ? Helpers.truncate(initiator, 99) : "initiator unknown");

            mainActivity.analytics.logEvent("ad_error", params);
         }
      }

      // Reached only when the rewarded ad is null, so mirroring starts without an ad.
      mainActivity.startMirroringSession();
   }
}
