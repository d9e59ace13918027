package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows a snackbar for 5000 ms (5 s) with one action button and a fixed background colour.
 */
public final class ShowSnackbarTask implements Runnable {
   public final MainActivity activity;

   public ShowSnackbarTask(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      View targetView = this.activity.contentRoot;
      // 0 is View.VISIBLE. While the intro layout shows, the snackbar anchors to snackbarParent
      // instead of contentRoot.
      if (this.activity.introLayout.getVisibility() == 0) {
         targetView = this.activity.snackbarParent;
      }

      Snackbar snackbar = Snackbar.g(targetView, this.activity.getResources().getString(2131821166));
      snackbar.i();
      snackbar.e = 5000;
      snackbar.h(this.activity.getResources().getString(2131820990), new DialogClickHandler(2));
      View snackbarView = snackbar.c;
      snackbarView.setBackgroundColor(this.activity.getResources().getColor(2131099715));
      com.google.android.gms.internal.ads.a_2.q((TextView)snackbarView.findViewById(R.id.snackbar_text), -1, 3, snackbar);
   }
}
