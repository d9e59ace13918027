/*
 * On a dialog click, shows a success snackbar at the top anchor and then connects using the IP
 * field's text in upper case.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

public final class SubmitCodeClickListener
        implements DialogInterface.OnClickListener {
    public final MainActivityBase host;
  public SubmitCodeClickListener(MainActivityBase host) {
      this.host = host;
  }
  @Override
  public final void onClick(DialogInterface dialog, int which) {
      MainActivityBase activity = this.host;
    Snackbar snackbar = Snackbar.make(activity.topSnackbarAnchor, activity.getResources().getString(R.string.snackbar_ip_success), Snackbar.LENGTH_LONG);
    snackbar.show();
    // Set after show(), this replaces LENGTH_LONG with 6000 ms.
    snackbar.setDuration(6000);
    View view = snackbar.getView();
    view.setBackgroundColor(activity.getResources().getColor(R.color.colorAccentDark));
    app.core.Helpers.styleAndShow((TextView)view.findViewById(R.id.snackbar_text), -1, 5, snackbar);
    // The snackbar is already showing before the connect attempt, so it appears whatever the
    // connection outcome.
    activity.connectFromUri(activity.ipEditText.getText().toString().toUpperCase(), null);
  }
}
