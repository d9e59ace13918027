/*
 * Snackbar callback with empty dismiss and show hooks, so attaching it adds no behaviour to either
 * event.
 */
package app.mirror.ui;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

public final class NoopSnackbarCallback extends Snackbar.Callback
{
   
   @Override
   public final void onDismissed(final Snackbar bar, final int event) {
   }
   
   @Override
   public final void onShown(final Snackbar bar) {
   }
}
