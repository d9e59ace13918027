package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows a snackbar for 5000 ms whose action button runs DialogClickHandler kind 5. It carries
 * an empty callback.
 */
public final class MainSnackbarActionTask implements Runnable {
   public final MainActivity activity;

   public MainSnackbarActionTask(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      View targetView = this.activity.bottomSnackbarAnchor;
      // While the intro layout is showing, topSnackbarAnchor is used as the anchor instead of bottomSnackbarAnchor.
      if (this.activity.introLayout.getVisibility() == View.VISIBLE) {
         targetView = this.activity.topSnackbarAnchor;
      }

      Snackbar snackbar = Snackbar.make(targetView, this.activity.getResources().getString(2131821165), Snackbar.LENGTH_LONG);
      snackbar.show();
      snackbar.setDuration(5000);
      snackbar.addCallback(new MainSnackbarActionCallback());
      snackbar.setAction(this.activity.getResources().getString(2131821167), new DialogClickHandler(5));
      View snackbarView = snackbar.getView();
      snackbarView.setBackgroundColor(this.activity.getResources().getColor(2131099715));
      app.core.Helpers.styleAndShow((TextView)snackbarView.findViewById(R.id.snackbar_text), -1, 3, snackbar);
   }
}
