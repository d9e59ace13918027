package app.mirror.ui;

import android.content.DialogInterface;

import state.ConnectionFlags;

/**
 * Dialog click listener keyed by mode. Modes 0 to 9 do nothing on click, and any other mode clears
 * ConnectionFlags.enabled.
 */
public final class SnackbarDismissListener implements DialogInterface.OnClickListener {
   public final int mode;

   public SnackbarDismissListener(int mode) {
      this.mode = mode;
   }

   private void noOpZero(DialogInterface iface, int which) {
   }

   private void noOpOne(DialogInterface iface, int which) {
   }

   private void noOpTwo(DialogInterface iface, int which) {
   }

   private void noOpThree(DialogInterface iface, int which) {
   }

   private void noOpFour(DialogInterface iface, int which) {
   }

   private void noOpFive(DialogInterface iface, int which) {
   }

   private void noOpSix(DialogInterface iface, int which) {
   }

   private void noOpSeven(DialogInterface iface, int which) {
   }

   private void noOpEight(DialogInterface iface, int which) {
   }

   private void noOpNine(DialogInterface iface, int which) {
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
