package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

/**
 * On confirm, shows a snackbar and connects with the typed code upper-cased, so "ab12" is sent as
 * "AB12".
 */
public final class SubmitCodeClickListener
        implements DialogInterface.OnClickListener {
    public final MainActivityBase host;
  public SubmitCodeClickListener(MainActivityBase host) {
      this.host = host;
  }
  @Override
  public final void onClick(DialogInterface dialog, int which) {
      MainActivityBase mir = this.host;
    Snackbar snackbar = Snackbar.g(mir.rootLayout, mir.getResources().getString(2131821097));
    snackbar.i();
    snackbar.e = 6000;
    View viewx = snackbar.c;
    viewx.setBackgroundColor(mir.getResources().getColor(2131099714));
    com.google.android.gms.internal.ads.a_2.q((TextView)viewx.findViewById(R.id.snackbar_text), -1, 5, snackbar);
    mir.connectToDevice(null,mir.codeInput.getText().toString().toUpperCase());
  }
}
