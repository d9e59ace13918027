/*
 * Runs on the UI thread and reaches the activity through owner.target. casting picks one of two
 * refusal strings, and the snackbar sits on topSnackbarAnchor for eight seconds with white text of
 * up to four lines on the primary colour.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Explains why the alternative switch was refused. The wording depends on whether mirroring is
 * active, and the snackbar carries an action.
 */
public final class AlternativeProSnackbarRunnable implements Runnable
{
   public final SettingsToggleListener owner;
   
   public AlternativeProSnackbarRunnable(final SettingsToggleListener owner) {
      super();
      this.owner = owner;
   }
   
   @Override
   public final void run() {
      // owner.target must be a MainActivityBase or this cast throws; the kind-7 ActionHolder reads
      // owner.target again through this runnable when its action is tapped.
      final MainActivityBase activity = (MainActivityBase)this.owner.target;
      String s;
      if (activity.casting) {
         s = activity.getResources().getString(R.string.alternative_pro_needed);
      }
      else {
         s = activity.getResources().getString(R.string.alternative_only_pro);
      }
      final Snackbar make = Snackbar.make(activity.topSnackbarAnchor, s, Snackbar.LENGTH_LONG);
      make.show();
      make.setDuration(8000);
      make.setAction(activity.getResources().getString(2131821075), new app.actions.ActionHolder(this, 7));
      final View view = make.getView();
      view.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
      app.core.Helpers.styleAndShow((TextView)view.findViewById(R.id.snackbar_text), -1, 4, make);
   }
}
