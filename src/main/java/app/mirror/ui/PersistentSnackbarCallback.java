/*
 * Snackbar callback whose show and dismiss hooks do nothing; UpdateViewStateTask passes one to its
 * network-error snackbar, which adds no behaviour.
 */
package app.mirror.ui;

import com.google.android.material.snackbar.Snackbar;

public final class PersistentSnackbarCallback extends Snackbar.Callback {
    @Override // com.google.android.material.snackbar.Snackbar.Callback
    public final void onShown(Snackbar snackbar) {
    }

    @Override // com.google.android.material.snackbar.Snackbar.Callback
    public final void onDismissed(Snackbar snackbar, int i) {
    }
}
