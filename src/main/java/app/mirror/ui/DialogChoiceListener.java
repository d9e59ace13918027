/*
 * Reacts to a dialog button by actionId, using the activity and message held by the shared
 * DialogHost. Code 0 opens the store page for the pro edition, 1 opens system settings, and any
 * other value records the message as the last error and opens the support dialog.
 */
package app.mirror.ui;

import android.provider.Settings;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

public final class DialogChoiceListener implements DialogInterface.OnClickListener
{
   /**
    * Supplies the activity for every branch and the message for the default one.
    */
   public final DialogHost dialogHost;
   public final int actionId;
   
   public DialogChoiceListener(final DialogHost dialogHost, final int actionId) {
      super();
      this.actionId = actionId;
      this.dialogHost = dialogHost;
   }
   
   @Override
   public final void onClick(final DialogInterface dialogInterface, final int n) {
      switch (this.actionId) {
         default: {
            // The host's message is copied into lastError ahead of showSupportDialog.
            this.dialogHost.activity.lastError = this.dialogHost.message;
            this.dialogHost.activity.showSupportDialog();
            return;
         }
         case 0: {
            final MainActivity activity = this.dialogHost.activity;
            // The pro edition id is the current package name with .pro appended, so a package a.b
            // opens the listing for a.b.pro.
            final Uri parse = Uri.parse("market://details?id=" + MainActivityBase.appContext.getPackageName() + ".pro");
            final Intent intent = new Intent(Intent.ACTION_VIEW, parse);
            // The store screen opens as a separate document task that is not kept in history.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
               activity.startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
               // If no app takes the market scheme, the same listing is tried as a web page, and
               // only when that also fails is the not-found dialog shown.
               final Uri parse2 = Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivityBase.appContext.getPackageName() + ".pro");
               try {
                  activity.startActivity(new Intent(Intent.ACTION_VIEW, parse2));
               }
               catch (ActivityNotFoundException ex2) {
                  try {
                     new AlertDialog.Builder(MainActivityBase.appContext).setTitle(activity.getResources().getString(R.string.not_found)).setMessage(activity.getResources().getString(R.string.no_app)).setCancelable(true).setPositiveButton(activity.getResources().getString(R.string.ok), new DialogClickListener(1)).create().show();
                  }
                  catch (WindowManager.BadTokenException ex3) {
                     Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                  }
               }
            }
            return;
         }
         case 1: {
            // Opens the top-level system settings screen, with no fallback if it cannot start.
            final Intent intent2 = new Intent();
            intent2.setAction(Settings.ACTION_SETTINGS);
            this.dialogHost.activity.startActivity(intent2);
            return;
         }
      }
   }
}
