/*
 * Stateless Snackbar.Callback with no work in it; attaching it to a snackbar or leaving it off
 * changes no behaviour.
 */
package app.mirror.ui;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Both overrides are empty, so attaching this adds nothing on show or dismiss.
 */
public final class MainSnackbarActionCallback extends Snackbar.Callback {
   @Override
   public final void onDismissed(Snackbar bar, int event) {
   }

   @Override
   public final void onShown(Snackbar bar) {
   }
}
