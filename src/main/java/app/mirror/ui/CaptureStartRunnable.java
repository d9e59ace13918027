/*
 * Both fields hold the one activity given to the constructor. run builds DialogUpdateRunnable mode
 * 20 with this runnable as its owner and runs it at once on the calling thread, so the work is
 * synchronous.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

/**
 * Second try at starting the capture: runs DialogUpdateRunnable mode 20 (creates the virtual
 * display again). captureStartCallback is the activity whose errorReported flag a cancelled error
 * dialog clears (CancelDispatchListener kind 1).
 */
public final class CaptureStartRunnable implements Runnable {
    public final MainActivityBase host;
    public final MainActivityBase captureStartCallback;

    public CaptureStartRunnable(MainActivityBase host) {
        this.host = host;
        this.captureStartCallback = host;
    }

    @Override
    public final void run() {
        new DialogUpdateRunnable(this, 20).run();
    }
}
