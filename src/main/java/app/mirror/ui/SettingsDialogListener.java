/*
 * Click handler for the dialog DialogHost shows in mode 0. Mode 0 opens the system Settings
 * screen, and any other mode asks the host activity for its support dialog.
 */
package app.mirror.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
   public final int mode;
   public final DialogHost host;

   public SettingsDialogListener(DialogHost host, int mode) {
      this.mode = mode;
      this.host = host;
   }

   @Override
   public final void onClick(DialogInterface iface, int which) {
      switch (this.mode) {
         case 0: // open the system settings
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_SETTINGS);
            this.host.activity.startActivity(intent);
            break;
         default:
            // The neutral button's mode 1 reaches this branch.
            this.host.activity.showSupportDialog();
            break;
      }
   }
}
