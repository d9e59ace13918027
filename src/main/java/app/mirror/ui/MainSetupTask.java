package app.mirror.ui;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Resets the compression picker to 0 and forces sound on from API 29. It then shows a snackbar for
 * 8000 ms whose text depends on casting.
 */
public final class MainSetupTask implements Runnable {
   public final MainActivity activity;

   public MainSetupTask(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.compressionButton.setValue(0);
      // API 29 is Android 10. Below it, the stored sound setting is left unchanged.
      if (Build.VERSION.SDK_INT >= 29) {
         this.activity.soundEnabled = true;
         this.activity.audioSwitch.setChecked(true);
         this.activity.prefsEditor.putBoolean("soundEnabled", true);
         // commit() writes synchronously, so the stored preference matches the toggle before the
         // snackbar is shown.
         this.activity.prefsEditor.commit();
      }

      String message = this.activity.getResources().getString(2131821163);
      if (this.activity.casting) {
         message = this.activity.getResources().getString(2131821164);
      }

      // A visible intro layout anchors the snackbar to topSnackbarAnchor; otherwise bottomSnackbarAnchor is used.
      Snackbar snackbar = Snackbar.make(this.activity.introLayout.getVisibility() == View.VISIBLE ? this.activity.topSnackbarAnchor : this.activity.bottomSnackbarAnchor, message, Snackbar.LENGTH_LONG);
      snackbar.show();
      snackbar.setDuration(8000);
      snackbar.addCallback(new EmptySnackbarCallback());
      snackbar.setAction(this.activity.getResources().getString(2131820990), new DialogClickHandler(3));
      View snackbarView = snackbar.getView();
      snackbarView.setBackgroundColor(this.activity.getResources().getColor(2131099715));
      app.core.Helpers.styleAndShow((TextView)snackbarView.findViewById(R.id.snackbar_text), -1, 3, snackbar);
   }
}
