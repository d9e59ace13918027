package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows the hint text on the alternate snackbar parent with an accent background. The owner must
 * already have its activity set.
 */
public final class MainActivityHintSnackbar implements Runnable
{
   public final HttpResultCallback owner;
   
   public MainActivityHintSnackbar(final HttpResultCallback owner) {
      super();
      this.owner = owner;
   }
   
   @Override
   public final void run() {
      final MainActivity activity = this.owner.activity;
      final Snackbar make = Snackbar.g(activity.altSnackbarParent, activity.getResources().getString(R.string.hint_snackbar_text));
      make.i();
      make.e = 8000;
      final View view = make.c;
      view.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
      com.google.android.gms.internal.ads.a_2.q((TextView)view.findViewById(R.id.snackbar_text), -1, 10, make);
   }
}
