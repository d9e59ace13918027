package app.mirror.ui;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

    /**
     * Both callbacks only cast the bar, so dismiss and show events change nothing.
     */
    public final class SnackbarCallback2 extends Snackbar.Callback {
        @Override
        public final void a(BaseTransientBottomBar bar, int event) {
            Snackbar snackbar = (Snackbar) bar;
        }

        @Override
        public final void b(BaseTransientBottomBar bar) {
            Snackbar snackbar = (Snackbar) bar;
        }
    }
