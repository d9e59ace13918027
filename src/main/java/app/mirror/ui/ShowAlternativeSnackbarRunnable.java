/*
 * Posts a 5000 ms snackbar on the activity's top anchor, reaching the activity through the holder,
 * its AlternativeProSnackbarRunnable and that runnable's owner.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows the restart notice for alternative mode. The holder's target must contain a
 * AlternativeProSnackbarRunnable, or the cast throws ClassCastException.
 */
public final class ShowAlternativeSnackbarRunnable implements Runnable
{
   public final app.actions.ActionHolder holder;
   
   public ShowAlternativeSnackbarRunnable(final app.actions.ActionHolder holder) {
      super();
      this.holder = holder;
   }
   
   @Override
   public final void run() {
      final AlternativeProSnackbarRunnable source = (AlternativeProSnackbarRunnable)this.holder.target;
      // owner.target must be a MainActivityBase as well; any other activity class fails this cast.
      final MainActivityBase activity = (MainActivityBase)source.owner.target;
      final Snackbar make = Snackbar.make(activity.topSnackbarAnchor, activity.getResources().getString(R.string.alternative_will_restart), Snackbar.LENGTH_LONG);
      make.show();
      make.setDuration(5000);
      final View view = make.getView();
      // This second cast reads the same owner target, so the colour comes from the same activity.
      view.setBackgroundColor(((MainActivityBase)source.owner.target).getResources().getColor(R.color.colorPrimary));
      app.core.Helpers.styleAndShow((TextView)view.findViewById(R.id.snackbar_text), -1, 4, make);
   }
}
