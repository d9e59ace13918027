/*
 * A one-shot callback that ignores its kind and hands the rotation to the static
 * MainActivityBase.handleRotation with the listener's activity.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

/**
 * Posted by OrientationListener 100 ms after the device moved into the other orientation band
 * (kind 0: portrait band, kind 1: the other band). OrientationListener has already set isPortrait,
 * so both kinds let the activity handle the rotation.
 */
public final class ActivityTaskRunnable implements Runnable {
    public final OrientationListener owner;
    public final int kind;

    public ActivityTaskRunnable(OrientationListener owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // kind is never read, so both orientation bands take this same path.
        MainActivityBase.handleRotation(this.owner.activity);
    }
}
