/*
 * Runs a zzaj request as a remote call: the client's service receives zzb with the request's zzde,
 * then connect, and the task source gets a null result.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzad;
import com.google.android.gms.cast.internal.zzv;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzai implements RemoteCall {
   public zzai(zzaj request) {
      this.zzdd = request;
   }

   @Override
   public final void accept(Object clientObject, Object sourceObject) {
      zzaj request = this.zzdd;
      zzv client = (zzv)clientObject;
      TaskCompletionSource source = (TaskCompletionSource)sourceObject;
      zzad service = (zzad)client.getService();
      service.zzb(request.zzde);
      zzad connectService = (zzad)client.getService();
      connectService.connect();
      // Reached only if both service calls return without throwing.
      source.setResult(null);
   }

   private final zzaj zzdd;
}
