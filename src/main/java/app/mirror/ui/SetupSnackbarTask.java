/*
 * Resets compression to its first value, then turns sound on and persists it on Android 10 and
 * above. Finally it shows an 8000 ms snackbar whose text depends on whether the activity is
 * casting, styled by Helpers.styleAndShow.
 */
package app.mirror.ui;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Same sequence as MainSetupTask but with other messages. The action runs DialogClickHandler mode
 * 4, and the snackbar uses SoundEnabledSnackbarCallback.
 */
public final class SetupSnackbarTask implements Runnable {
   public final MainActivity activity;

   public SetupSnackbarTask(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // This runs on every API level; only the sound override is gated by version.
      this.activity.compressionButton.setValue(0);
      // API 29 is Android 10. Below it, soundEnabled and the audio switch keep their current
      // values.
      if (Build.VERSION.SDK_INT >= 29) {
         this.activity.soundEnabled = true;
         this.activity.audioSwitch.setChecked(true);
         this.activity.prefsEditor.putBoolean("soundEnabled", true);
         // commit writes synchronously, so the saved soundEnabled already matches the switch when
         // the snackbar appears.
         this.activity.prefsEditor.commit();
      }

      String message = this.activity.getResources().getString(2131821168);
      if (this.activity.casting) {
         message = this.activity.getResources().getString(2131821169);
      }

      // The intro layout decides whether the snackbar anchors to bottomSnackbarAnchor or topSnackbarAnchor.
      Snackbar snackbar = Snackbar.make(this.activity.introLayout.getVisibility() == View.VISIBLE ? this.activity.bottomSnackbarAnchor : this.activity.topSnackbarAnchor, message, Snackbar.LENGTH_LONG);
      snackbar.show();
      // Overrides the LENGTH_LONG passed to make.
      snackbar.setDuration(8000);
      snackbar.addCallback(new SoundEnabledSnackbarCallback());
      snackbar.setAction(this.activity.getResources().getString(R.string.ok), new DialogClickHandler(4));
      View snackbarView = snackbar.getView();
      // The same color resource as MainSetupTask and ShowSnackbarTask.
      snackbarView.setBackgroundColor(this.activity.getResources().getColor(2131099715));
      app.core.Helpers.styleAndShow((TextView)snackbarView.findViewById(R.id.snackbar_text), -1, 3, snackbar);
   }
}
