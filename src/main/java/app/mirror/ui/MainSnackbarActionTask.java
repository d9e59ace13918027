package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import app.actions.SnackbarActionListener;
import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows a snackbar for 5000 ms whose action button runs SnackbarActionListener mode 5. It carries
 * an empty callback.
 */
public final class MainSnackbarActionTask implements Runnable {
   public final MainActivity activity;

   public MainSnackbarActionTask(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      View targetView = this.activity.contentRoot;
      // 0 is View.VISIBLE. While the intro layout is showing, snackbarParent is used as the anchor
      // instead of contentRoot.
      if (this.activity.introLayout.getVisibility() == 0) {
         targetView = this.activity.snackbarParent;
      }

      Snackbar snackbar = Snackbar.g(targetView, this.activity.getResources().getString(2131821165));
      snackbar.i();
      snackbar.e = 5000;
      snackbar.j(new QuietSnackbarCallbackB());
      snackbar.h(this.activity.getResources().getString(2131821167), new SnackbarActionListener(this, 5));
      View snackbarView = snackbar.c;
      snackbarView.setBackgroundColor(this.activity.getResources().getColor(2131099715));
      com.google.android.gms.internal.ads.a_2.q((TextView)snackbarView.findViewById(R.id.snackbar_text), -1, 3, snackbar);
   }
}
