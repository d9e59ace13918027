/*
 * On a dialog click, opens a store details page unless the kind is 0. The referrer suffix depends
 * on isHdEnabled. It tries the market: URI first and then the web store URL. If no app handles
 * either one, it shows a no-browser dialog, and a BadTokenException from that dialog is only
 * logged.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

public final class RateAppClickListener
        implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
  public RateAppClickListener(MainActivity activity, int kind) {
    this.kind = kind;
      this.activity = activity;
  }
  @Override
  public final void onClick(DialogInterface dialog, int which) {
      int kind = this.kind;
      MainActivity activity = this.activity;
      switch (kind) {
      case 0:
          // Kind 0 returns before any intent is built.
          return;
      default:
          break;
    }
    String param;
// Only the referrer value differs between HD and non-HD users. The package id in both URLs is the
// same.
if (activity.isHdEnabled) param = "&referrer=utm_source%3D2k-mir-r-p" +
        "-mir-c-p";
else param = "&referrer=utm_source%3D2k-mir-r-f-mir-c-p";
        Uri marketUri = Uri.parse("market://details?id=de.zallarex.screen.mirroring.app.chromecast.pro"+param);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
        // NO_HISTORY keeps the store page out of the back stack. MULTIPLE_TASK with NEW_DOCUMENT
        // opens it as a separate task.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
          activity.startActivity(marketIntent);
        }
        catch (ActivityNotFoundException e) {
          // Reached only when nothing handles the market scheme. The same referrer suffix is
          // appended here.
          Uri webMarketUri = Uri.parse("http://play.google.com/store/apps/details?id=de.zallarex.screen.mirroring.app.chromecast.pro"+param);
          Intent webMarketIntent = new Intent(Intent.ACTION_VIEW,webMarketUri);
          try {
            activity.startActivity(webMarketIntent);
          }
          catch (ActivityNotFoundException e2) {
            try {
              // The dialog uses MainActivityBase.appContext. If that context has no live window,
              // show() throws BadTokenException, which is only logged.
              AlertDialog alertDialog2 = new AlertDialog.Builder(MainActivityBase.appContext).setTitle(activity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_title)).setMessage(activity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(activity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.ok), new DialogClickListener(13)).create();
              alertDialog2.show();
            }
            catch (WindowManager.BadTokenException e3) {
              // Only logged, so in this case the user sees no feedback at all.
              Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
            }
          }
        }
      }
  }
