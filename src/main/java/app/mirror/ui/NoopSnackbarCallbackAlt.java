/*
 * Snackbar callback overriding hooks a and b with empty bodies, so calls to either, with any bar
 * or event, do nothing.
 */
package app.mirror.ui;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

public final class NoopSnackbarCallbackAlt extends Snackbar.Callback
{
   
   public NoopSnackbarCallbackAlt() {
      super();
   }
   
   @Override
   public final void a(final BaseTransientBottomBar bar, final int event) {
   }
   
   @Override
   public final void b(final BaseTransientBottomBar bar) {
   }
}
