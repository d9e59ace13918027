/*
 * Runnable posted by the sound branch of SettingsToggleListener while casting; it reads the
 * activity from that listener's target and shows the hint.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows the audio-delay hint on the activity's topSnackbarAnchor with an accent background. The
 * owner's target must be a MainActivityBase.
 */
public final class ShowSoundSnackbarRunnable implements Runnable
{
   public final SettingsToggleListener owner;
   
   public ShowSoundSnackbarRunnable(final SettingsToggleListener owner) {
      super();
      this.owner = owner;
   }
   
   @Override
   public final void run() {
      final MainActivityBase activity = (MainActivityBase)this.owner.target;
      final Snackbar make = Snackbar.make(activity.topSnackbarAnchor, activity.getResources().getString(R.string.fix_audio_delay_in_app), Snackbar.LENGTH_LONG);
      make.show();
      // Display time is 4000 ms, set after show and overriding the length passed to make.
      make.setDuration(4000);
      final View view = make.getView();
      view.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
      app.core.Helpers.styleAndShow((TextView)view.findViewById(R.id.snackbar_text), -1, 4, make);
   }
}
