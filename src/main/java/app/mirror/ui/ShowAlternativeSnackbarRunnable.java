package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows the restart notice for alternative mode. The holder's l field must contain a
 * ShowBatterySnackbarRunnable, or the cast throws ClassCastException.
 */
public final class ShowAlternativeSnackbarRunnable implements Runnable
{
   public final f.a_2 holder;
   
   public ShowAlternativeSnackbarRunnable(final f.a_2 holder) {
      super();
      this.holder = holder;
   }
   
   @Override
   public final void run() {
      final ShowBatterySnackbarRunnable source = (ShowBatterySnackbarRunnable)this.holder.l;
      final MainActivityBase activity = (MainActivityBase)source.owner.target;
      final Snackbar make = Snackbar.g(activity.snackbarParent, activity.getResources().getString(R.string.alternative_will_restart));
      make.i();
      make.e = 5000;
      final View view = make.c;
      view.setBackgroundColor(((MainActivityBase)source.owner.target).getResources().getColor(R.color.colorPrimary));
      com.google.android.gms.internal.ads.a_2.q((TextView)view.findViewById(R.id.snackbar_text), -1, 4, make);
   }
}
