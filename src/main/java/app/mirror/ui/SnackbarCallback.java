/*
 * Snackbar.Callback whose onShown and onDismissed hooks both do nothing, so a snackbar given this
 * callback reacts to neither event, and the dismissal event code is ignored.
 */
package app.mirror.ui;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarCallback extends Snackbar.Callback {
    @Override // com.google.android.material.snackbar.Snackbar.Callback, com.google.android.material.snackbar.BaseTransientBottomBar.BaseCallback
    public final void onDismissed(Snackbar snackbar, int event) {
        // Intentionally empty
    }

    @Override // com.google.android.material.snackbar.Snackbar.Callback, com.google.android.material.snackbar.BaseTransientBottomBar.BaseCallback
    public final void onShown(Snackbar snackbar) {
        // Intentionally empty
    }
}
