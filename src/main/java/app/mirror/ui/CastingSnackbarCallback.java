/*
 * Overrides the callback hooks named a and b, whose bodies only cast and then drop the bar, so
 * neither event changes any state.
 */
package app.mirror.ui;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Both overrides only cast their argument, so passing a bar that isn't a Snackbar throws
 * ClassCastException.
 */
public final class CastingSnackbarCallback extends Snackbar.Callback {
    @Override
    public final void a(BaseTransientBottomBar transientBottomBar, int event) {
        final Snackbar snackbar = (Snackbar) transientBottomBar;
    }

    @Override
    public final void b(BaseTransientBottomBar transientBottomBar) {
        final Snackbar snackbar = (Snackbar) transientBottomBar;
    }
}
