/*
 * Shows a long snackbar about the QR code scanner app on topSnackbarAnchor. It shows the installed
 * message when isHdEnabled is set or when the scanner package is present and enabled. Otherwise it
 * shows an advert message with a button backed by ActionHolder type 6. The package lookup runs
 * twice, once for the text and once for the button, with the same rule each time.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.core.Helpers;
import com.google.android.material.snackbar.Snackbar;

import app.actions.ActionHolder;
import app.core.AppStatus;
import de.zallarex.screen.mirroring.app.roku.R;

public final class ScannerSnackbarRunnable implements Runnable {
    public final MainActivityBase activity;

    public ScannerSnackbarRunnable(MainActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivityBase activity = this.activity;
        String text = activity.getResources().getString(R.string.installed_scanner_ad);
        boolean appFound = false;
        if (activity.isHdEnabled) {
            text = activity.getResources().getString(R.string.installed_scanner_installed);
        } else {
            appFound = false;
            try {
                // getApplicationInfo throws NameNotFoundException when the package is missing,
                // which leaves appFound false. An installed but disabled app also counts as not
                // found.
                appFound = AppStatus.appContext.getPackageManager().getApplicationInfo("de.zallarex.document.qrcode.scanner", 0).enabled;
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (appFound) {
                text = activity.getResources().getString(R.string.installed_scanner_installed);
            }
        }

        final Snackbar snackbar = Snackbar.make(activity.topSnackbarAnchor, text, Snackbar.LENGTH_LONG);
        snackbar.show();
        snackbar.setDuration(8000);

        if (!activity.isHdEnabled) {
            appFound = false;
            try {
                appFound = AppStatus.appContext.getPackageManager().getApplicationInfo("de.zallarex.document.qrcode.scanner", 0).enabled;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // The button appears only when the advert text was chosen, because both checks use the
            // same lookup.
            if (!appFound) {
                snackbar.setAction(activity.getResources().getString(R.string.installed_scanner_button), new ActionHolder(ScannerSnackbarRunnable.this, 6));
            }
        }

        // The view will contain a TextView
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(activity.getResources().getColor(R.color.bar_background));
        // Background and text styling are applied after the snackbar is already showing.
        Helpers.styleAndShow((TextView) snackBarView.findViewById(R.id.snackbar_text), Color.WHITE, 5, snackbar);
    }
}
