/*
 * Records the error in Crashlytics, then has the owning listener's activity schedule a server
 * stop, stop mirroring and report the error message prefixed with "onImageAvailable() - ".
 */
package common;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.mirror.ui.FrameCaptureListener;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

/**
 * Mode 18, posted on the UI thread when turning a screen frame into a JPEG failed: the error is
 * recorded and reported, the restart is scheduled and mirroring stops.
 */
public final class FrameErrorRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final Exception error;
    public final boolean flag;

    public FrameErrorRunnable(int mode, Object owner, Exception error, boolean flag) {
        this.mode = mode;
        this.owner = owner;
        this.error = error;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The owner must be a FrameCaptureListener. mode and flag are not read in run, so any
        // value behaves the same.
        MainActivityBase activity = ((FrameCaptureListener) this.owner).activity;
        FirebaseCrashlytics.getInstance().recordException(this.error);
        activity.scheduleServerStop();
        activity.stopMirroring();
        activity.reportError("onImageAvailable() - " + this.error.getMessage(), this.error);
    }
}
