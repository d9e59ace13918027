/*
 * Runs one of several dialog-cancel actions, chosen by the kind fixed at construction, and casts
 * target to the type that kind expects. Kind 0 does nothing. Kind 1 clears an error flag on a
 * capture callback. Kind 2 unpauses an activity reached through a wrapped runnable. Kinds 3 and 4
 * reopen the IP entry dialog. Any other kind clears the retry flag and finishes the callback's
 * activity.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.Activity;
import android.content.DialogInterface;

import app.support.LicenseErrorCallback;

import state.AppState;

import tasks.RetryRunnable;

public final class CancelDispatchListener
        implements DialogInterface.OnCancelListener {
    public final int kind;
   public final Object target;
  public CancelDispatchListener(Object target, int kind) {
    this.kind = kind;
      this.target = target;
  }
  @Override
  public final void onCancel(DialogInterface dialog) {
      // A target of the wrong type for its kind fails here with ClassCastException, not earlier at
      // construction.
      switch (kind) {
          case 0:
              break;
          case 1:
              ((CaptureStartRunnable)target).captureStartCallback.errorReported = false;
              break;
          case 2:
              ((DnsAdblockerCheckTask)((DialogUpdateRunnable)target).target).activity.isPaused = false;
              break;
          case 3:
              MainActivityBase.showIpEntryDialog(((MirrorTaskRunnable)target).activity);
              break;
          case 4:
              MainActivityBase.showIpEntryDialog(((MirrorTaskRunnable)target).activity);
              break;
          default:
              AppState.retryDialogShown = false;
              RetryRunnable rtr = ((RetryRunnable)target);
              // The isFinishing check stops finish() from being called again on an activity that
              // is already closing.
              if (!((Activity)((LicenseErrorCallback)rtr.callback).context).isFinishing())
                  ((Activity)((LicenseErrorCallback)rtr.callback).context).finish();
              break;
      }
  }
}
