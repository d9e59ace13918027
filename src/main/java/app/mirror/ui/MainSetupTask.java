package app.mirror.ui;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Resets the volume slider to 0 and forces sound on from API 29. It then shows a snackbar for 8000
 * ms whose text depends on mirroringActive.
 */
public final class MainSetupTask implements Runnable {
   public final MainActivity activity;

   public MainSetupTask(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.volumeSlider.setValue(0);
      // API 29 is Android 10. Below it, the stored sound setting is left unchanged.
      if (Build.VERSION.SDK_INT >= 29) {
         this.activity.soundEnabledFlag = true;
         this.activity.soundToggle.setChecked(true);
         this.activity.prefsEditor.putBoolean("soundEnabled", true);
         // commit() writes synchronously, so the stored preference matches the toggle before the
         // snackbar is shown.
         this.activity.prefsEditor.commit();
      }

      String message = this.activity.getResources().getString(2131821163);
      if (this.activity.mirroringActive) {
         message = this.activity.getResources().getString(2131821164);
      }

      // A visible intro layout anchors the snackbar to snackbarParent; otherwise contentRoot is
      // used.
      Snackbar snackbar = Snackbar.g(this.activity.introLayout.getVisibility() == 0 ? this.activity.snackbarParent : this.activity.contentRoot, message);
      snackbar.i();
      snackbar.e = 8000;
      snackbar.j(new EmptySnackbarCallback());
      snackbar.h(this.activity.getResources().getString(2131820990), new DialogClickHandler(3));
      View snackbarView = snackbar.c;
      snackbarView.setBackgroundColor(this.activity.getResources().getColor(2131099715));
      com.google.android.gms.internal.ads.a_2.q((TextView)snackbarView.findViewById(R.id.snackbar_text), -1, 3, snackbar);
   }
}
