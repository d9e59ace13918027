/*
 * Reads ConnectionFlags.dialogShown as shared static state. A listener built with any mode outside
 * 0 to 9, negative ones included, sets it to false on click, while modes 0 to 9 leave it
 * untouched. The button index is ignored.
 */
package app.mirror.ui;

import android.content.DialogInterface;

import state.ConnectionFlags;

/**
 * Button listener of dialogs whose button only closes them, keyed by mode. Modes 0 to 9 do
 * nothing on click, and any other mode clears ConnectionFlags.dialogShown.
 */
public final class CloseDialogClickListener implements DialogInterface.OnClickListener {
   public final int mode;

   public CloseDialogClickListener(int mode) {
      this.mode = mode;
   }

   @Override
   public final void onClick(DialogInterface iface, int which) {
      // A new mode above 9 falls into default and clears the flag. Add it to the case list if it
      // should do nothing.
      switch (this.mode) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
            break;
         default:
            ConnectionFlags.dialogShown = false;
            break;
      }
   }
}
