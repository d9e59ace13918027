/*
 * Handles a button click for its host. The host's target must be a MainActivityBase. Kind 0 opens
 * the remote control app. Kind 1 opens a channel store page in a browser, and if no browser is
 * found it shows a no-browser dialog whose BadTokenException is only logged. Any other kind only
 * reopens the dialog.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

/**
 * Every kind ends by reopening the IP entry dialog on the host's MainActivityBase.
 */
public final class StoreLinkClickListener
        implements DialogInterface.OnClickListener {
    public final int kind;
   public final ActionClickListener host;
  public StoreLinkClickListener(ActionClickListener host, int kind) {
    this.kind = kind;
      this.host = host;
  }
  @Override
  public final void onClick(DialogInterface dialog, int which) {
      switch (kind) {
          case 0:
              // The cast of host.target throws ClassCastException if the target is not a
              // MainActivityBase.
              MainActivityBase.openRemoteControlApp(((MainActivityBase) this.host.target));
              MainActivityBase.showIpEntryDialog(((MainActivityBase) this.host.target));
          break;
          case 1:
              MainActivityBase mirrorActivity = ((MainActivityBase) this.host.target);
              Uri uri = Uri.parse("https://channelstore.roku.com/details/0e3376fe67237c6137795e4eca5974a7/screen-mirroring");
              Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW,uri);
              try {
                  mirrorActivity.startActivity(openBrowserIntent);
              }
              catch (ActivityNotFoundException e) {
                  try {
                      // The dialog is built on MainActivityBase.appContext, not on this activity.
                      // If that context has no live window, show() throws BadTokenException.
                      AlertDialog alertDialog2 = new AlertDialog.Builder(MainActivityBase.appContext).setTitle(mirrorActivity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_title)).setMessage(mirrorActivity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(mirrorActivity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.ok), new DialogClickListener(17)).create();
                      alertDialog2.show();
                  } catch (WindowManager.BadTokenException badToken) {
                      Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                  }
              }
              // This runs whether the browser launch succeeded or failed. It can therefore stack
              // on top of the no-browser dialog.
              MainActivityBase.showIpEntryDialog(mirrorActivity);
          break;
          default:
              MainActivityBase.showIpEntryDialog(((MainActivityBase) this.host.target));
        break;
    }
  }

}
