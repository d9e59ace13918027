/*
 * Handles clicks for many views of the main screen, and the action code given at construction
 * picks the branch in onClick. Each branch works on the shared MainActivityBase. Branches toggle
 * intro and rating layouts, logging intro page changes when analytics exists. Others step the
 * sound delay and reset the frame buffer that depends on it, open external profile pages with a
 * dialog when no app handles them, or start and stop mirroring and purchase flows. Any code
 * outside 0 to 10 falls to the default branch, which ends the intro and starts a review request.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import android.content.pm.ActivityInfo;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;

import de.zallarex.screen.mirroring.app.roku.R;

public final class ActivityActionClickListener implements View.OnClickListener
{
   /**
    * Activity whose layouts, preferences and mirroring state every branch reads and writes; the
    * listener keeps no state of its own.
    */
   public final MainActivityBase activity;
   /**
    * Selects the branch in onClick; values 0 to 10 have their own case and every other value runs
    * the default intro-finishing branch.
    */
   public final int action;
   
   public ActivityActionClickListener(final MainActivityBase activity, final int action) {
      super();
      this.action = action;
      this.activity = activity;
   }
   
   @Override
   public final void onClick(final View view) {
      switch (this.action) {
         // Moves the intro from page 5 to the rotate step. The close and open events are logged as
         // two separate analytics bundles, each only when analytics is set.
         default: {
            this.activity.introPage5Layout.setVisibility(View.GONE);
            if (this.activity.analytics != null) {
               final Bundle bundle = new Bundle();
               bundle.putInt("appintroPageClosed", 5);
               this.activity.analytics.logEvent("appintro_android", bundle);
            }
            this.activity.rotateLayout.setVisibility(View.VISIBLE);
            if (this.activity.analytics != null) {
               final Bundle bundle2 = new Bundle();
               bundle2.putInt("appintroPageOpened", 6);
               this.activity.analytics.logEvent("appintro_android", bundle2);
            }
            this.activity.introPage6Layout.setVisibility(View.GONE);
            this.activity.doneLayout.setVisibility(View.GONE);
            // After 4000 ms, MirrorTaskRunnable runs with code 6 on the handler of the calling
            // thread; the no-argument Handler constructor needs that thread to have a Looper,
            // which the UI thread has.
            new Handler().postDelayed(new MirrorTaskRunnable(this.activity, 6), 4000L);
            // Uses the application context when there is one, else the static appContext itself,
            // to create the review manager, which is also stored on the activity.
            final Context appContext = MainActivityBase.appContext;
            final Context applicationContext = appContext.getApplicationContext();
            final Context context = applicationContext != null ? applicationContext : appContext;
            final ReviewManager reviewManager = this.activity.reviewManager = ReviewManagerFactory.create(context);
            // Errors thrown at request time are caught so the layout changes below still run; the
            // outcome of the request arrives later in ReviewCompleteListener.
            try {
               reviewManager.requestReviewFlow().addOnCompleteListener(new ReviewCompleteListener(this.activity));
            }
            catch (Exception ex) {
               // The review prompt is optional; failures are ignored.
            }
            // Phones are locked to portrait through the static instance; tablets keep their
            // current orientation.
            if (!MainActivityBase.isTablet) {
               MainActivityBase.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Final state: start, loading, rating and intro page 5 hidden, rotate and the intro
            // container shown, so the rotate step is the one visible intro page.
            this.activity.startLayout.setVisibility(View.GONE);
            this.activity.loadingLayout.setVisibility(View.GONE);
            this.activity.ratingLayout.setVisibility(View.GONE);
            this.activity.introPage5Layout.setVisibility(View.GONE);
            this.activity.rotateLayout.setVisibility(View.VISIBLE);
            this.activity.introLayout.setVisibility(View.VISIBLE);
            return;
         }
         // Leaves the rating and intro screens, then asks for notification permission with the
         // flag set to true.
         case 0: {
            this.activity.ratingLayout.setVisibility(View.GONE);
            this.activity.introLayout.setVisibility(View.GONE);
            MainActivityBase.requestNotificationPermission(this.activity, true);
            return;
         }
         case 1: {
            // Raises the delay by one step, capped at 100; at 100 the click does nothing.
            if (this.activity.soundDelaySeekBar.getProgress() < 100) {
               final ProgressBar seekBar = this.activity.soundDelaySeekBar;
               seekBar.setProgress(seekBar.getProgress() + 1);
               final MainActivityBase activity = this.activity;
               // The stored delay is read back from the bar after setProgress, so it always
               // matches what the bar holds.
               final int soundDelay = activity.soundDelaySeekBar.getProgress();
               activity.soundDelay = soundDelay;
               this.activity.prefsEditor.putInt("soundDelay", soundDelay);
               this.activity.prefsEditor.commit();
               this.activity.showSoundDelay(this.activity.soundDelay);
               final MainActivityBase activity2 = this.activity;
               // Milliseconds are maxSoundDelayMs split into 100 steps times the step count; with
               // maxSoundDelayMs 2000 and step 30 this gives 20 × 30 = 600 ms.
               activity2.soundDelayMs = activity2.maxSoundDelayMs / 100 * this.activity.soundDelay;
               // Frames queued under the old delay are dropped and the fill flag and counter
               // reset, so buffering starts over at the new delay.
               this.activity.delayBufferFilled = false;
               this.activity.pendingFrames = new ArrayList<>();
               this.activity.bufferFrames = 0;
            }
            return;
         }
         case 2: {
            // Same as the increase branch, one step down and floored at 0.
            if (this.activity.soundDelaySeekBar.getProgress() > 0) {
               final ProgressBar seekBar2 = this.activity.soundDelaySeekBar;
               seekBar2.setProgress(seekBar2.getProgress() - 1);
               final MainActivityBase activity3 = this.activity;
               final int soundDelay2 = activity3.soundDelaySeekBar.getProgress();
               activity3.soundDelay = soundDelay2;
               this.activity.prefsEditor.putInt("soundDelay", soundDelay2);
               this.activity.prefsEditor.commit();
               this.activity.showSoundDelay(this.activity.soundDelay);
               final MainActivityBase activity4 = this.activity;
               activity4.soundDelayMs = activity4.maxSoundDelayMs / 100 * this.activity.soundDelay;
               this.activity.delayBufferFilled = false;
               this.activity.pendingFrames = new ArrayList<>();
               this.activity.bufferFrames = 0;
            }
            return;
         }
         case 3: {
            // Opens an external profile page in whatever app handles the link; when none does, a
            // not-found dialog is shown instead.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
            try {
               MainActivityBase.appContext.startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
               try {
                  // Each profile branch passes its own code to CloseDialogClickListener: 5 here, 6
                  // and 7 for the next two, 8 for the video channel.
                  new AlertDialog.Builder(MainActivityBase.appContext).setTitle(this.activity.getResources().getString(R.string.not_found)).setMessage(this.activity.getResources().getString(R.string.no_app)).setCancelable(true).setPositiveButton(this.activity.getResources().getString(R.string.ok), new CloseDialogClickListener(5)).create().show();
               }
               catch (WindowManager.BadTokenException ex2) {
                  // BadTokenException is thrown when the dialog window cannot be added; it is only
                  // logged, so the click ends with no visible feedback.
                  Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
               }
            }
            return;
         }
         case 4: {
            // Same pattern as the previous branch, for a second profile page.
            final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_account"));
            try {
               MainActivityBase.appContext.startActivity(intent2);
            }
            catch (ActivityNotFoundException ex3) {
               try {
                  new AlertDialog.Builder(MainActivityBase.appContext).setTitle(this.activity.getResources().getString(R.string.not_found)).setMessage(this.activity.getResources().getString(R.string.no_app)).setCancelable(true).setPositiveButton(this.activity.getResources().getString(R.string.ok), new CloseDialogClickListener(6)).create().show();
               }
               catch (WindowManager.BadTokenException ex4) {
                  Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
               }
            }
            return;
         }
         case 5: {
            // Same pattern again, for a third profile page.
            final Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/example_account"));
            try {
               MainActivityBase.appContext.startActivity(intent3);
            }
            catch (ActivityNotFoundException ex5) {
               try {
                  new AlertDialog.Builder(MainActivityBase.appContext).setTitle(this.activity.getResources().getString(R.string.not_found)).setMessage(this.activity.getResources().getString(R.string.no_app)).setCancelable(true).setPositiveButton(this.activity.getResources().getString(R.string.ok), new CloseDialogClickListener(7)).create().show();
               }
               catch (WindowManager.BadTokenException ex6) {
                  Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
               }
            }
            return;
         }
         case 6: {
            // Tries the video app by package first, then the same link with no package so any
            // handler can take it, and shows the dialog only if both fail.
            final Intent intent4 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
            intent4.setPackage("com.google.android.youtube");
            final Intent intent5 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
            try {
               MainActivityBase.appContext.startActivity(intent4);
            }
            catch (ActivityNotFoundException ex7) {
               try {
                  MainActivityBase.appContext.startActivity(intent5);
               }
               catch (ActivityNotFoundException ex8) {
                  try {
                     new AlertDialog.Builder(MainActivityBase.appContext).setTitle(this.activity.getResources().getString(R.string.not_found)).setMessage(this.activity.getResources().getString(R.string.no_app)).setCancelable(true).setPositiveButton(this.activity.getResources().getString(R.string.ok), new CloseDialogClickListener(8)).create().show();
                  }
                  catch (WindowManager.BadTokenException ex9) {
                     Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                  }
               }
            }
            return;
         }
         case 7: {
            // purchaseSource is set before handlePurchaseRequest is called, so it is already in
            // place when that call runs.
            this.activity.purchaseSource = "intro_4";
            this.activity.handlePurchaseRequest(false);
            return;
         }
         case 8: {
            // The mirror server is started before the receiver app is launched.
            this.activity.startMirrorServer();
            this.activity.launchReceiverApp();
            return;
         }
         case 9: {
            // The server stop is scheduled first, then mirroring is stopped.
            this.activity.scheduleServerStop();
            this.activity.stopMirroring();
            return;
         }
         case 10: {
            // Moves the intro from page 4 to page 5 with the same close/open analytics pair as the
            // default branch; the pro banner on page 5 is hidden when HD is already enabled.
            this.activity.introPage4Layout.setVisibility(View.GONE);
            if (this.activity.analytics != null) {
               final Bundle bundle5 = new Bundle();
               bundle5.putInt("appintroPageClosed", 4);
               this.activity.analytics.logEvent("appintro_android", bundle5);
            }
            this.activity.introPage5Layout.setVisibility(View.VISIBLE);
            if (this.activity.analytics != null) {
               final Bundle bundle6 = new Bundle();
               bundle6.putInt("appintroPageOpened", 5);
               this.activity.analytics.logEvent("appintro_android", bundle6);
            }
            if (this.activity.isHdEnabled) {
               this.activity.proBanner.setVisibility(View.GONE);
            }
            return;
         }
      }
   }
}
