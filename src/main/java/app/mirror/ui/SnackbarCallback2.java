package app.mirror.ui;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

    /**
     * Both callbacks only cast the bar, so dismiss and show events change nothing.
     */
    public final class SnackbarCallback2 extends Snackbar.Callback {
        @Override
        public final void onDismissed(Snackbar bar, int event) {
            Snackbar snackbar = (Snackbar) bar;
        }

        @Override
        public final void onShown(Snackbar bar) {
            Snackbar snackbar = (Snackbar) bar;
        }
    }
