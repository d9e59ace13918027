package app.mirror.ui;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * Both callbacks ignore their argument whatever the mode, so any command given this listener gets
 * no reaction.
 */
public final class EmptyResponseListener implements ResponseListener {
   public final int mode;

   public EmptyResponseListener(int mode) {
      this.mode = mode;
   }

   private void ignoreErrorZero(ServiceCommandError error) {
   }

   private void ignoreErrorOne(ServiceCommandError error) {
   }

   private void ignoreSuccessZero(Object result) {
   }

   private void ignoreSuccessOne(Object result) {
   }

   @Override
   public final void onError(ServiceCommandError err) {
   }

   @Override
   public final void onSuccess(Object obj) {
   }
}
