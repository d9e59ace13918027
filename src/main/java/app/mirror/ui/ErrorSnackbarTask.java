/*
 * Runnable that builds a snackbar from the activity's string and color resources. It hands the
 * snackbar's text view to Helpers.styleAndShow for final styling.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Error snackbar shown on topSnackbarAnchor for 10000 ms (10 s), with an empty callback and no action
 * button.
 */
public final class ErrorSnackbarTask implements Runnable {
   public final MainActivityBase activity;

   public ErrorSnackbarTask(MainActivityBase activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      Snackbar snackbar = Snackbar.make(this.activity.topSnackbarAnchor, this.activity.getResources().getString(2131821089), Snackbar.LENGTH_LONG);
      snackbar.show();
      // This overrides the LENGTH_LONG passed to make, so the snackbar stays up for 10 seconds.
      snackbar.setDuration(10000);
      snackbar.addCallback(new QuietSnackbarCallback());
      View snackbarView = snackbar.getView();
      snackbarView.setBackgroundColor(this.activity.getResources().getColor(2131099714));
      // The other snackbar tasks here pass the same -1 and 3. MirrorButtonClickListener passes 4
      // instead.
      app.core.Helpers.styleAndShow((TextView)snackbarView.findViewById(R.id.snackbar_text), -1, 3, snackbar);
   }
}
