package app.mirror.ui;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Both overrides only cast their argument, so attaching this changes neither show nor dismiss.
 */
public final class SnackbarCallback3 extends Snackbar.Callback {
    @Override
    public final void onDismissed(Snackbar transientBottomBar, int event) {
        final Snackbar snackbar = (Snackbar) transientBottomBar;
    }

    @Override
    public final void onShown(Snackbar transientBottomBar) {
        final Snackbar snackbar = (Snackbar) transientBottomBar;
    }
}
