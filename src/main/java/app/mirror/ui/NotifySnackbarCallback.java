/*
 * Stateless callback with two empty hooks, so attaching or removing it has no visible effect on
 * the snackbar.
 */
package app.mirror.ui;

import com.google.android.material.snackbar.Snackbar;

    /**
     * Both callbacks are empty, so dismiss and show events change nothing.
     */
    public final class NotifySnackbarCallback extends Snackbar.Callback {
        @Override
        public final void onDismissed(Snackbar bar, int event) {
        }

        @Override
        public final void onShown(Snackbar bar) {
        }
    }
