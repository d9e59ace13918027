/*
 * Handles clicks from a dialog built by MirrorTaskRunnable, using that runnable's activity to
 * start VIEW intents. Each intent start catches ActivityNotFoundException. When no app can handle
 * the intent, an alert with an OK button is shown, and that alert is itself guarded against
 * BadTokenException. The store path tries two URIs in turn before it falls back to the alert.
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
 * Click handler for the rating prompt. Mode 0 only shows the IP entry dialog, mode 1 also opens a link
 * read from a string resource, and any other mode opens the store listing.
 */
public final class RateDialogListener implements DialogInterface.OnClickListener {
   public final int mode;
   /**
    * Only its activity field is used here. The IP entry dialog and every intent go through it.
    */
   public final MirrorTaskRunnable prompt;

   public RateDialogListener(MirrorTaskRunnable prompt, int mode) {
      this.mode = mode;
      this.prompt = prompt;
   }

   @Override
   public final void onClick(DialogInterface iface, int which) {
      // Every branch calls showIpEntryDialog before starting any intent, so the dialog appears
      // even when the intent has no handler.
      switch (this.mode) {
         case 0:
            MainActivityBase.showIpEntryDialog(this.prompt.activity);
            break;
         case 1:
            MainActivityBase.showIpEntryDialog(this.prompt.activity);
            // The link target comes from a string resource, so changing the link means editing
            // that resource, not this code.
            Uri linkUri = Uri.parse(MainActivityBase.appContext.getString(2131820589));
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, linkUri);

            try {
               // ActivityNotFoundException means no installed app can view this URI, for example
               // when no browser is present.
               this.prompt.activity.startActivity(linkIntent);
            } catch (ActivityNotFoundException e) {
               try {
                  AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                  builder.setTitle(this.prompt.activity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_title))
                     .setMessage(this.prompt.activity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_msg))
                     .setCancelable(true)
                     .setPositiveButton(this.prompt.activity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.ok), new DialogClickListener(28));
                  AlertDialog alertDialog = builder.create();
                  alertDialog.show();
               } catch (WindowManager.BadTokenException error) {
                  Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
               }
            }
            break;
         default: // store page in the Play app, falling back to the web page
            MainActivityBase.showIpEntryDialog(this.prompt.activity);
            Uri marketUri = Uri.parse("market://details?id=" + MainActivityBase.appContext.getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            // NO_HISTORY keeps the store screen out of the back stack once it is left.
            // MULTIPLE_TASK with NEW_DOCUMENT opens it as its own task in recents rather than
            // inside this app's task.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            try {
               this.prompt.activity.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
               // The web fallback uses the same package id over http, so any browser can open it.
               Uri webUri = Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivityBase.appContext.getPackageName());
               Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);

               try {
                  // The alert appears only if neither the store app nor a browser can handle the
                  // link.
                  this.prompt.activity.startActivity(webIntent);
               } catch (ActivityNotFoundException error) {
                  try {
                     AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                     builder.setTitle(this.prompt.activity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_title))
                        .setMessage(this.prompt.activity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_msg))
                        .setCancelable(true)
                        .setPositiveButton(this.prompt.activity.getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.ok), new DialogClickListener(29));
                     AlertDialog alertDialog = builder.create();
                     alertDialog.show();
                  } catch (WindowManager.BadTokenException tokenError) {
                     Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                  }
               }
            }
            break;
      }
   }
}
