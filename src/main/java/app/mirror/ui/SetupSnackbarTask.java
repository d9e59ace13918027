package app.mirror.ui;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Same sequence as MainSetupTask but with other messages. The action runs DialogClickHandler mode
 * 4, and the snackbar uses SnackbarCallbackC.
 */
public final class SetupSnackbarTask implements Runnable {
   public final MainActivity activity;

   public SetupSnackbarTask(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.volumeSlider.setValue(0);
      // Sound is forced on only from API 29 (Android 10). Older versions keep their stored
      // setting.
      if (Build.VERSION.SDK_INT >= 29) {
         this.activity.soundEnabledFlag = true;
         this.activity.soundToggle.setChecked(true);
         this.activity.prefsEditor.putBoolean("soundEnabled", true);
         // A synchronous write, so the preference is stored before the snackbar appears.
         this.activity.prefsEditor.commit();
      }

      String message = this.activity.getResources().getString(2131821168);
      if (this.activity.mirroringActive) {
         message = this.activity.getResources().getString(2131821169);
      }

      // 0 is View.VISIBLE. The intro layout decides whether the snackbar anchors to snackbarParent
      // or contentRoot.
      Snackbar snackbar = Snackbar.g(this.activity.introLayout.getVisibility() == 0 ? this.activity.snackbarParent : this.activity.contentRoot, message);
      snackbar.i();
      snackbar.e = 8000;
      snackbar.j(new SnackbarCallbackC());
      snackbar.h(this.activity.getResources().getString(2131820990), new DialogClickHandler(4));
      View snackbarView = snackbar.c;
      snackbarView.setBackgroundColor(this.activity.getResources().getColor(2131099715));
      com.google.android.gms.internal.ads.a_2.q((TextView)snackbarView.findViewById(R.id.snackbar_text), -1, 3, snackbar);
   }
}
