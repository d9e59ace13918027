/*
 * Runnable that shows one of two alert dialogs built on the shared appContext, each formatting the
 * stored message into a string resource. Mode 0 offers two buttons, handled by
 * SettingsDialogListener modes 0 and 1. Any other mode offers three choices through
 * DialogChoiceListener. If the intro layout is visible, that mode clicks a visible button instead.
 * Both dialog paths catch BadTokenException and log it, so a dialog that cannot get a window is
 * not shown and nothing else happens.
 */
package app.mirror.ui;

import android.view.View;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

public final class DialogHost implements Runnable {
   public final int mode;
   public final MainActivity activity;
   /**
    * Substituted into the resource text by String.format. If the resource uses %s, a null message
    * would appear as the word null.
    */
   public final String message;

   public DialogHost(MainActivity activity, String msg, int modeId) {
      this.mode = modeId;
      this.activity = activity;
      this.message = msg;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            try {
               // The builder uses the application-wide appContext rather than this activity.
               // Creating the window can raise BadTokenException, which is caught below.
               AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
               builder.setCancelable(true);
               builder.setTitle(MainActivityBase.appContext.getString(2131821157));
               builder.setMessage(String.format(MainActivityBase.appContext.getString(2131821156), this.message));
               builder.setNegativeButton(MainActivityBase.appContext.getString(2131821148), new SettingsDialogListener(this, 0));
               builder.setNeutralButton(MainActivityBase.appContext.getString(2131821149), new SettingsDialogListener(this, 1));
               // CancelListener 1 runs when the dialog is cancelled rather than answered, which
               // setCancelable(true) permits.
               builder.setOnCancelListener(new CancelListener(1));
               AlertDialog alertDialog = builder.create();
               alertDialog.show();
            } catch (WindowManager.BadTokenException error) {
               Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
            }
            break;
         default:
            // With the intro screen showing, no dialog is built at all.
            if (this.activity.introLayout.getVisibility() == View.VISIBLE) {
               MainActivity.clickVisibleButton(this.activity);
            } else {
               try {
                  AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                  builder.setCancelable(true);
                  builder.setTitle(MainActivityBase.appContext.getString(2131821151));
                  builder.setMessage(String.format(MainActivityBase.appContext.getString(2131821150), this.message));
                  // The listener mode follows the button: positive is choice 0, negative is 1 and
                  // neutral is 2.
                  builder.setPositiveButton(MainActivityBase.appContext.getString(2131821147), new DialogChoiceListener(this, 0));
                  builder.setNegativeButton(MainActivityBase.appContext.getString(2131821148), new DialogChoiceListener(this, 1));
                  builder.setNeutralButton(MainActivityBase.appContext.getString(2131821149), new DialogChoiceListener(this, 2));
                  builder.setOnCancelListener(new CancelListener(2));
                  AlertDialog alertDialog = builder.create();
                  alertDialog.show();
               } catch (WindowManager.BadTokenException error) {
                  Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
               }
            }
            break;
      }
   }
}
