package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

/**
 * Every kind ends by reopening the code dialog on the host's MainActivityBase.
 */
public final class StoreLinkClickListener
        implements DialogInterface.OnClickListener {
    public final int kind;
   public final ActionClickListener2 host;
  public StoreLinkClickListener(ActionClickListener2 host, int kind) {
    this.kind = kind;
      this.host = host;
  }
  @Override
  public final void onClick(DialogInterface dialog, int which) {
      switch (kind) {
          case 0:
              MainActivityBase.openStoreForRemote(this.host.host);
              MainActivityBase.showCodeDialog(this.host.host);
          break;
          case 1:
              MainActivityBase mirrorActivity = this.host.host;
              // Opens the channel page in a browser. If no activity handles the link, an info
              // dialog is shown instead, and its BadTokenException is only logged.
              Uri uri = Uri.parse("https://channelstore.roku.com/details/0e3376fe67237c6137795e4eca5974a7/screen-mirroring");
              Intent openBrowserIntent = new Intent("android.intent.action.VIEW",uri);
              try {
                  mirrorActivity.startActivity(openBrowserIntent);
              }
              catch (ActivityNotFoundException e) {
                  try {
                      AlertDialog alertDialog2 = new AlertDialog.Builder(MainActivityBase.appContext).setTitle(mirrorActivity.getResources().getString(2131820965)).setMessage(mirrorActivity.getResources().getString(2131820964)).setCancelable(true).setPositiveButton(mirrorActivity.getResources().getString(2131820990), new DialogClickListener(17)).create();
                      alertDialog2.show();
                  } catch (WindowManager.BadTokenException badToken) {
                      Log.e("g2.h1", "Fail to display Dialog (BadTokenException)");
                  }
              }
              // Runs whether or not the browser could be opened.
              MainActivityBase.showCodeDialog(mirrorActivity);
          break;
          default:
              MainActivityBase.showCodeDialog(this.host.host);
        break;
    }
  }

}
