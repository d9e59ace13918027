/*
 * Runnable that re-runs the activity's static rotation handling for the activity it holds. A retry
 * can therefore read the screen size after the platform has applied the new orientation.
 */
package listeners;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

/**
 * Posted by handleRotation 100 ms after a rotation whose screen size did not match the new
 * orientation yet: handles the rotation again with the size read anew.
 */
public final class DelayedRotationTask implements Runnable {
    public final MainActivityBase activity;

    public DelayedRotationTask(MainActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The activity passed in is used as it stands; if it has been destroyed by then,
        // handleRotation still runs on it.
        MainActivityBase.handleRotation(this.activity);
    }
}
