/*
 * Click handler for the mirror button of a MainActivityBase host. It decides from host flags and
 * AppStatus whether to prompt, warn or begin. With alternativeEnabled set, it only shows a
 * three-choice dialog whose buttons map to MirrorDialogClickListener modes 2, 1 and 0. Otherwise,
 * on an ARC device, AppStatus.lastAddress is checked first. If the host is then connecting, a busy
 * snackbar appears. A host already casting refreshes its status panels. Any other host starts
 * through the notification permission request, provided a device is connected or starting without
 * one is allowed.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import app.core.AppStatus;
import de.zallarex.screen.mirroring.app.roku.R;

public final class MirrorButtonClickListener implements View.OnClickListener {
   public final MainActivityBase host;

   public MirrorButtonClickListener(MainActivityBase activity) {
      this.host = activity;
   }

   @Override
   public final void onClick(View view) {
      if (this.host.alternativeEnabled) {
         try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
            builder.setTitle(this.host.getResources().getString(2131821033))
               .setMessage(this.host.getResources().getString(2131821028))
               .setCancelable(true)
               .setPositiveButton(this.host.getResources().getString(2131821029), new MirrorDialogClickListener(this, 2))
               .setNegativeButton(this.host.getResources().getString(2131821032), new MirrorDialogClickListener(this, 1))
               .setNeutralButton(this.host.getResources().getString(2131821027), new MirrorDialogClickListener(this, 0));
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
         } catch (WindowManager.BadTokenException error) {
            Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
         }
      } else {
         // The result is discarded; the static isArcDevice and lastAddress reads follow it. The
         // same pattern repeats just below.
         AppStatus.getInstance(MainActivityBase.appContext);
         if (AppStatus.isArcDevice()) {
            AppStatus.getInstance(MainActivityBase.appContext);
            String errorText = AppStatus.lastAddress;
            // An empty status sets connecting, so the busy snackbar below shows and no start
            // is attempted.
            if (TextUtils.isEmpty(errorText)) {
               this.host.connecting = true;
            } else {
               // A status containing "error" in any letter case shows a dialog and returns,
               // leaving connecting unchanged.
               if (errorText.toLowerCase().contains("error")) {
                  try {
                     AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                     builder.setTitle(this.host.getResources().getString(2131820644))
                        .setMessage(
                           this.host.getResources().getString(2131820643)
                              + (TextUtils.isEmpty(errorText) ? this.host.getResources().getString(2131820642) : errorText)
                        )
                        .setCancelable(true)
                        .setPositiveButton(this.host.getResources().getString(2131820990), new CloseDialogClickListener(1))
                        .setNegativeButton(this.host.getResources().getString(2131820641), new MirrorDialogClickListener(this, 3));
                     AlertDialog alertDialog = builder.create();
                     alertDialog.show();
                  } catch (WindowManager.BadTokenException error) {
                     Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                  }

                  return;
               }

               // A non-empty status without "error" clears connecting, so a flag left set earlier
               // does not block the start below.
               this.host.connecting = false;
            }
         }

         // While connecting is set, only a 10000 ms (10 s) snackbar is shown and nothing
         // starts.
         if (this.host.connecting) {
            Snackbar snackbar = Snackbar.make(this.host.topSnackbarAnchor, this.host.getResources().getString(2131821098), Snackbar.LENGTH_LONG);
            snackbar.show();
            snackbar.setDuration(10000);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(this.host.getResources().getColor(2131099714));
            app.core.Helpers.styleAndShow((TextView)snackbarView.findViewById(R.id.snackbar_text), -1, 4, snackbar);
         } else {
            if (this.host.casting) {
               // Already casting: nothing new starts, and only the status panels are refreshed.
               this.host.updateStatusPanels();
            } else {
               // Set before the checks, so a second click during the start sees the busy snackbar
               // instead of starting twice.
               this.host.connecting = true;
               // With allowStartWithoutConnection set, the start proceeds even when no device is connected.
               if (this.host.connectedDevice == null && !this.host.allowStartWithoutConnection) {
                  this.host.connecting = false;
                  // The device-null failure resets connecting first, so the next click can try
                  // again.
                  this.host.reportError("start mirroring - mDevice is null", null);
               } else {
                  // The start continues here, and connecting stays true on this path.
                  MainActivityBase.requestNotificationPermission(this.host, false);
               }
            }
         }
      }
   }
}
