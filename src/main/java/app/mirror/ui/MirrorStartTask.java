/*
 * Runnable that carries a projection result code and Intent and, by mode, either restarts or
 * creates the activity's MediaProjection. When a mode is not ready, it retries through
 * DialogUpdateRunnable on a new Handler. The delay is 2000 ms for mode 0 and 1000 ms otherwise.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.content.Intent;
import android.os.Handler;

public final class MirrorStartTask implements Runnable {
   public final int mode;
   public final int resultCode;
   public final MainActivityBase activity;
   public final Intent resultData;

   public MirrorStartTask(MainActivityBase activity, int code, Intent data, int modeId) {
      this.mode = modeId;
      this.activity = activity;
      this.resultCode = code;
      this.resultData = data;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            // Until isProjectionActive is set, the start is deferred to DialogUpdateRunnable mode 2 after 2000 ms.
            if (!MainActivityBase.isProjectionActive) {
               // new Handler() binds to the calling thread's looper, so this must run on a thread
               // that has one, such as the UI thread.
               new Handler().postDelayed(new DialogUpdateRunnable(this, 2), 2000);
               break;
            }

            this.activity.restartMediaProjection(this.resultCode, this.resultData);
            break;
         default:
            // Exceptions are ignored here. Only a null mediaProjection leads to DialogUpdateRunnable mode 6
            // after 1000 ms; otherwise startMirroring runs.
            try {
               // If this call throws, the static field keeps its earlier value. If it returns
               // null, registerCallback throws, the exception is caught, and the field stays null,
               // which triggers the retry below.
               MainActivityBase.mediaProjection = this.activity.projectionManager.getMediaProjection(this.resultCode, this.resultData);
               MainActivityBase.mediaProjection
                  .registerCallback(this.activity.new ProjectionCallback(), this.activity.handler);
            } catch (Exception e) {
            }

            if (MainActivityBase.mediaProjection == null) {
               new Handler().postDelayed(new DialogUpdateRunnable(this, 6), 1000);
               break;
            }

            this.activity.startMirroring();
            break;
      }
   }
}
