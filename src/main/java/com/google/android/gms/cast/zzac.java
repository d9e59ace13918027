/*
 * Handles completion of a task for stopping the remote display: each outcome sends its own message
 * to zza, and either way zzb is then given a null Display.
 */
package com.google.android.gms.cast;

import android.view.Display;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzac implements OnCompleteListener<Void> {
   public zzac(CastRemoteDisplayLocalService service) {
      this.zzcj = service;
   }

   @Override
   public final void onComplete(Task<Void> task) {
      if(!task.isSuccessful()) {
         CastRemoteDisplayLocalService.zza(this.zzcj, "Unable to stop the remote display, result unsuccessful");
         // The error is only reported when the holder returned by zzf yields a Callbacks object;
         // otherwise the failure just gets the message.
         if(CastRemoteDisplayLocalService.zzf(this.zzcj).get() != null) {
            CastRemoteDisplayLocalService.Callbacks callbacks = (CastRemoteDisplayLocalService.Callbacks)CastRemoteDisplayLocalService.zzf(this.zzcj).get();
            Status status = new Status(2202);
            callbacks.onRemoteDisplaySessionError(status);
         }
      } else {
         CastRemoteDisplayLocalService.zza(this.zzcj, "remote display stopped");
      }

      CastRemoteDisplayLocalService.zzb(this.zzcj, (Display)null);
   }

   private final CastRemoteDisplayLocalService zzcj;
}
