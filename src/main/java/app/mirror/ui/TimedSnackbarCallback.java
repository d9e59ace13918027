/*
 * Snackbar callback with empty show and dismiss hooks; ShowPermissionSnackbarTask adds one to its
 * snackbar, which changes nothing about how it shows or hides.
 */
package app.mirror.ui;

import com.google.android.material.snackbar.Snackbar;

public final class TimedSnackbarCallback extends Snackbar.Callback {
    @Override // com.google.android.material.snackbar.Snackbar.Callback
    public final void onShown(Snackbar snackbar) {
    }

    @Override // com.google.android.material.snackbar.Snackbar.Callback
    public final void onDismissed(Snackbar snackbar, int i) {
    }
}
