/*
 * On API 29 and higher it also turns sound on in three places: the activity field, the switch and
 * the committed preferences. The snackbar text depends on whether casting is active. The anchor
 * view depends on whether the intro layout is visible.
 */
package app.mirror.ui;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

/**
 * Resets the compression picker to 0 and shows a snackbar telling the user.
 */
public final class SoundSettingRunnable implements Runnable {
    public final MainActivity activity;
  public SoundSettingRunnable(MainActivity activity) {
      this.activity = activity;
  }
  @Override
  public final void run() {
      MainActivity activity = this.activity;
    activity.compressionButton.setValue(0);
    if (Build.VERSION.SDK_INT >= 29) {
        activity.soundEnabled = true;
        activity.audioSwitch.setChecked(true);
        // commit() writes synchronously, so the setting is stored before the snackbar appears.
        activity.prefsEditor.putBoolean("soundEnabled", true);
        activity.prefsEditor.commit();
    }
    String snackbarText = activity.getResources().getString(2131821168);
    if (activity.casting)
        snackbarText = activity.getResources().getString(2131821169);
    View parentView;
    // A visible intro layout moves the snackbar to the bottom anchor. Otherwise it uses the top
    // anchor.
    if (activity.introLayout.getVisibility() == View.VISIBLE)
        parentView = activity.bottomSnackbarAnchor;
    else
        parentView = activity.topSnackbarAnchor;

    Snackbar snackbar = Snackbar.make(parentView, snackbarText, Snackbar.LENGTH_LONG);
    snackbar.show();
    // Set after show(), this replaces LENGTH_LONG with 8000 ms.
    snackbar.setDuration(8000);
    snackbar.addCallback(new SoundEnabledSnackbarCallback());
    snackbar.setAction(activity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.ok), new DialogClickHandler(1));
      View viewSnack = snackbar.getView();
    viewSnack.setBackgroundColor(activity.getResources().getColor(2131099715));
    app.core.Helpers.styleAndShow((TextView)viewSnack.findViewById(de.zallarex.screen.mirroring.app.roku.R.id.snackbar_text), -1, 3, snackbar);
  }
}
