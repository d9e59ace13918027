/*
 * Stateless callback that MessageSnackbarTask adds to each of its snackbars; with both hooks
 * empty, its only effect is one more registered callback.
 */
package app.mirror.ui;

import com.google.android.material.snackbar.Snackbar;

/**
 * Both hooks are empty, so attaching this changes nothing on show or dismiss.
 */
public final class MessageSnackbarCallback extends Snackbar.Callback {
    @Override // com.google.android.material.snackbar.Snackbar.Callback
    public final void onShown(Snackbar snackbar) {
    }

    @Override // com.google.android.material.snackbar.Snackbar.Callback
    public final void onDismissed(Snackbar snackbar, int i) {
    }
}
