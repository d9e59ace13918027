package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows the hint text on topSnackbarAnchor with an accent background, on a transport failure and
 * on an unsuccessful response. The owner must already have its activity set.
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
      final Snackbar make = Snackbar.make(activity.topSnackbarAnchor, activity.getResources().getString(R.string.hint_snackbar_text), Snackbar.LENGTH_LONG);
      make.show();
      make.setDuration(8000);
      final View view = make.getView();
      view.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
      app.core.Helpers.styleAndShow((TextView)view.findViewById(R.id.snackbar_text), -1, 10, make);
   }
}
