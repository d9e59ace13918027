/*
 * Shows a 5000 ms snackbar whose OK action runs DialogClickHandler kind 2. The anchor is chosen by
 * intro visibility, and the text is styled by Helpers.styleAndShow. Unlike the other snackbar
 * tasks here, it attaches no callback.
 */
package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

public final class ShowSnackbarTask implements Runnable {
   public final MainActivity activity;

   public ShowSnackbarTask(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      View targetView = this.activity.topSnackbarAnchor;
      // While the intro layout shows, the snackbar anchors to bottomSnackbarAnchor instead of topSnackbarAnchor.
      if (this.activity.introLayout.getVisibility() == View.VISIBLE) {
         targetView = this.activity.bottomSnackbarAnchor;
      }

      Snackbar snackbar = Snackbar.make(targetView, this.activity.getResources().getString(2131821166), Snackbar.LENGTH_LONG);
      snackbar.show();
      // Overrides the LENGTH_LONG passed to make.
      snackbar.setDuration(5000);
      snackbar.setAction(this.activity.getResources().getString(R.string.ok), new DialogClickHandler(2));
      View snackbarView = snackbar.getView();
      snackbarView.setBackgroundColor(this.activity.getResources().getColor(2131099715));
      app.core.Helpers.styleAndShow((TextView)snackbarView.findViewById(R.id.snackbar_text), -1, 3, snackbar);
   }
}
