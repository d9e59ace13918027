/*
 * Dispatches clicks from the dialogs built by MirrorButtonClickListener, always acting on its host
 * activity. Mode 0 turns the alternative mode off and re-clicks the start button. Mode 1 opens the
 * wifi display settings. Mode 2 stops any active cast and shows a blocking spinner, then schedules
 * a follow-up 5 s later. Any other mode finishes the activity.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import android.view.View;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import de.zallarex.screen.mirroring.app.roku.R;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

public final class MirrorDialogClickListener implements DialogInterface.OnClickListener {
   public final int mode;
   public final MirrorButtonClickListener buttonListener;

   public MirrorDialogClickListener(MirrorButtonClickListener listener, int mode) {
      this.mode = mode;
      this.buttonListener = listener;
   }

   @Override
   public final void onClick(DialogInterface iface, int which) {
      switch (this.mode) {
         case 0:
            this.buttonListener.host.receiverIp = "";
            this.buttonListener.host.receiverName = "Unknown";
            this.buttonListener.host.deviceName = "Unknown";
            if (this.buttonListener.host.connectedDevice != null) {
               // The listener is removed before disconnect, so deviceListener is not notified
               // about this disconnect.
               this.buttonListener.host.connectedDevice.removeListener(this.buttonListener.host.deviceListener);
               this.buttonListener.host.connectedDevice.disconnect();
               this.buttonListener.host.connectedDevice = null;
            }

            this.buttonListener.host.alternativeSwitch.setChecked(false);
            this.buttonListener.host.alternativeEnabled = false;
            this.buttonListener.host.panel1TextView.setText(2131820991);
            this.buttonListener.host.panel1SubTextView.setVisibility(View.VISIBLE);
            // commit writes synchronously, so the stored flag already matches alternativeEnabled
            // before the click below.
            this.buttonListener.host.prefsEditor.putBoolean("alternativeEnabled", false);
            this.buttonListener.host.prefsEditor.commit();
            this.buttonListener.host.audioSwitch.setEnabled(true);
            this.buttonListener.host.settingsIcon.setVisibility(View.VISIBLE);
            // alternativeEnabled is cleared before this call, so any click handler reading it sees
            // the new value.
            this.buttonListener.host.findViewById(R.id.startButton).callOnClick();
            break;
         case 1:
            MainActivityBase.openWifiDisplaySettings(this.buttonListener.host);
            break;
         case 2:
            String message = "";
            // Stopping happens before the spinner appears. The spinner message differs for a
            // stopped cast and an idle host.
            if (this.buttonListener.host.casting) {
               message = this.buttonListener.host.getResources().getString(2131821031);
               this.buttonListener.host.stopMirroring();
            } else {
               message = this.buttonListener.host.getResources().getString(2131821030);
            }

            try {
               this.buttonListener.host.loadingDialog = new ProgressDialog(MainActivityBase.appContext);
               this.buttonListener.host.loadingDialog.setIndeterminate(true);
               this.buttonListener.host.loadingDialog.setMessage(message);
               this.buttonListener.host.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
               // Not cancelable, so the spinner stays until code dismisses it.
               this.buttonListener.host.loadingDialog.setCancelable(false);
               this.buttonListener.host.loadingDialog.show();
            } catch (WindowManager.BadTokenException error) {
               Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
            }

            // A main-looper handler makes the delayed runnable run on the UI thread, whichever
            // thread this callback arrives on.
            Handler handler = new Handler(Looper.getMainLooper());
            // After 5000 ms on the main looper, DialogUpdateRunnable mode 11 runs.
            handler.postDelayed(new DialogUpdateRunnable(this, 11), 5000);
            break;
         default:
            // Mode 3, from the error dialog's negative button, lands here and closes the host
            // activity.
            this.buttonListener.host.finish();
      }
   }
}
