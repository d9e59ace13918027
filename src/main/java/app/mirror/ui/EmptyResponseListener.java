/*
 * Connect SDK response listener that ignores both success and error, so commands sent with it
 * report nothing back. No callback reads the stored mode.
 */
package app.mirror.ui;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

public final class EmptyResponseListener implements ResponseListener {
   public final int mode;

   public EmptyResponseListener(int mode) {
      this.mode = mode;
   }

   @Override
   public final void onError(ServiceCommandError err) {
   }

   @Override
   public final void onSuccess(Object obj) {
   }
}
