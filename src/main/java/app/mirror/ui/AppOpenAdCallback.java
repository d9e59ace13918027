package app.mirror.ui;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

/**
 * Load callback for an app-open ad. Every path that does not show the ad calls dismissAdLoadingDialog and
 * clears appOpenLoading.
 */
public final class AppOpenAdCallback extends AppOpenAd.AppOpenAdLoadCallback {
   public final MainActivity activity;

   public AppOpenAdCallback(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onAdFailedToLoad(LoadAdError error) {
      this.activity.dismissAdLoadingDialog();
      this.activity.appOpenLoading = false;
      this.activity.runOnUiThread(new LoadingShowRunnable(this, 1));
   }

   @Override
   public final void onAdLoaded(AppOpenAd ad) {
      // The ad is shown only while the activity is neither finishing nor destroyed. Otherwise
      // state is reset with no banner posted.
      if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
         ad.setFullScreenContentCallback(new AdCallback(this, 1));

         // Any Throwable from show() is treated like a failed load, but posts LoadingShowRunnable
         // with mode 0 instead of 1.
         try {
            ad.show(this.activity);
         } catch (Throwable error) {
            this.activity.dismissAdLoadingDialog();
            this.activity.appOpenLoading = false;
            this.activity.runOnUiThread(new LoadingShowRunnable(this, 0));
         }
      } else {
         this.activity.dismissAdLoadingDialog();
         this.activity.appOpenLoading = false;
      }
   }
}
