/*
 * Builds and shows a cancelable warning dialog on whatever thread runs it, so it must be posted to
 * the UI thread. The dialog's message is the text passed in, and afterwards AppState records that
 * the dialog is up. Both buttons get a StoreRedirectListener and cancelling gets a
 * CancelDispatchListener, each handed this runnable itself plus a choice number. If the window can
 * no longer take a dialog, only an error is logged.
 */
package tasks;

import android.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

import app.mirror.ui.CancelDispatchListener;
import app.support.LicenseErrorCallback;
import app.support.StoreRedirectListener;

import de.zallarex.screen.mirroring.app.roku.R;

import state.AppState;

/**
 * Mode 19, posted by LicenseErrorCallback.doNotAllow on the UI thread: the licence dialog with the
 * refusal text. Its buttons open the app's store page or finish the activity (StoreRedirectListener
 * 0 / 1); cancelling it finishes the activity too (CancelDispatchListener, kind above 4).
 */
public final class RetryRunnable implements Runnable {
    public final int mode;
    // The LicenseErrorCallback whose context (the activity) shows the dialog.
    public final Object callback;
    public final String message;
    public final boolean flag;

    public RetryRunnable(int mode, Object callback, String message, boolean flag) {
        this.mode = mode;
        this.callback = callback;
        this.message = message;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Mode 19 is the only one posted (LicenseErrorCallback).
        LicenseErrorCallback licenseCallback = (LicenseErrorCallback) this.callback;
        try {
            // The builder uses the callback's context; showing from a context whose window is gone
            // throws BadTokenException, caught below.
            AlertDialog.Builder builder = new AlertDialog.Builder(licenseCallback.context);
            builder.setTitle(licenseCallback.context.getString(R.string.lbl_warning))
                    .setMessage(this.message)
                    .setCancelable(true)
                    .setPositiveButton(licenseCallback.context.getString(R.string.install), new StoreRedirectListener(this, 0))
                    .setNegativeButton(licenseCallback.context.getString(R.string.mirror_error_btn_exit), new StoreRedirectListener(this, 1))
                    .setOnCancelListener(new CancelDispatchListener(this, 5));
            builder.create().show();
            // Set only after show() returns, so a failed show leaves the flag as it was and a
            // later refusal can try again.
            AppState.retryDialogShown = true;
        } catch (WindowManager.BadTokenException e) {
            // The dialog is not retried; the activity simply stays without it.
            Log.e("RetryRunnable", "Fail to display Dialog (BadTokenException)");
        }
    }
}
