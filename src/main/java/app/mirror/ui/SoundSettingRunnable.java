package app.mirror.ui;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

/**
 * Resets the sound mode picker to 0 and shows a snackbar telling the user.
 */
public final class SoundSettingRunnable implements Runnable {
    public final MainActivity activity;
  public SoundSettingRunnable(MainActivity activity) {
      this.activity = activity;
  }
  @Override
  public final void run() {
      MainActivity activity = this.activity;
    activity.soundModePicker.setValue(0);
    // Sound is switched on and saved to preferences only on API 29 and later. Older versions only
    // get the picker reset and the message.
    if (Build.VERSION.SDK_INT >= 29) {
        activity.soundEnabled = true;
        activity.soundSwitch.setChecked(true);
        activity.prefsEditor.putBoolean("soundEnabled", true);
        activity.prefsEditor.commit();
    }
    String snackbarText = activity.getResources().getString(2131821168);
    if (activity.useAltSoundText)
        snackbarText = activity.getResources().getString(2131821169);
    View parentView;
    // The snackbar attaches to the mirror layout while its container is visible, otherwise to the
    // main layout.
    if (activity.mirrorContainer.getVisibility() == View.VISIBLE)
        parentView = activity.mirrorLayout;
    else
        parentView = activity.mainLayout;

    Snackbar snackbar = Snackbar.g(parentView, snackbarText);
    snackbar.i();
    snackbar.e = 8000;
    snackbar.j(new SnackbarStateCallback());
    snackbar.h(activity.getResources().getString(2131820990), new SnackbarActionListener(1));
      View viewSnack = snackbar.c;
    viewSnack.setBackgroundColor(activity.getResources().getColor(2131099715));
    com.google.android.gms.internal.ads.a_2.q((TextView)viewSnack.findViewById(2131362354), -1, 3, snackbar);
  }
}
