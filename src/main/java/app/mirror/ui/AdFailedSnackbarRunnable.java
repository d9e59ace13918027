/*
 * Must run on the UI thread, since it builds and styles a snackbar on the host's main layout. The
 * snackbar is made with LENGTH_LONG and shown, then given a ten-second duration and its action,
 * and Helpers.styleAndShow finishes with white text of at most four lines.
 */
package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

import app.actions.ActionHolder;

/**
 * Shows a snackbar on the main layout of the owner's host. Its action is an ActionHolder of kind 2
 * that holds this runnable.
 */
public final class AdFailedSnackbarRunnable implements Runnable {
    public final AdCallback owner;
  public AdFailedSnackbarRunnable(AdCallback owner) {
      this.owner = owner;
  }

  @Override
  public final void run() {
      // owner.host must be a MainActivity, or this cast throws.
      MainActivity activity = (MainActivity)owner.host;
    Snackbar snackbar = Snackbar.make(activity.mainLayout, activity.getResources().getString(2131820881), Snackbar.LENGTH_LONG);
    snackbar.show();
    // 10000 ms replaces the LENGTH_LONG given to make.
    snackbar.setDuration(10000);
    snackbar.setAction(activity.getResources().getString(2131820876), new ActionHolder(this, 2));
      View view = snackbar.getView();
    view.setBackgroundColor(activity.getResources().getColor(2131099715));
    // -1 is the colour int of opaque white, and 4 caps the message at four lines.
    app.core.Helpers.styleAndShow((TextView)view.findViewById(R.id.snackbar_text), -1, 4, snackbar);
  }
}
