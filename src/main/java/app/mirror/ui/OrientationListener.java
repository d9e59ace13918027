package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.os.Handler;
import android.view.OrientationEventListener;

/**
 * Reacts only when the device moves between the portrait and landscape bands. isPortrait
 * records which band was last handled.
 */
public final class OrientationListener extends OrientationEventListener {
    public final MainActivityBase activity;

    public OrientationListener(MainActivityBase activity, MainActivityBase context) {
        super(context);
        this.activity = activity;
    }

    @Override
    // android.view.OrientationEventListener
    public final void onOrientationChanged(int orientation) {

        MainActivityBase activity = this.activity;
        // Events are dropped while isRotationLocked is set. It is cleared here only when no task is
        // posted, so a posted task leaves it set.
        if (activity.isRotationLocked || orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        activity.isRotationLocked = true;

        // Near 0 or 180 degrees: portrait range
        if ((orientation >= 315 || orientation <= 45) || (orientation >= 135 && orientation <= 225)) {
            if (!this.activity.isPortrait) {
                this.activity.isPortrait = true;
                new Handler().postDelayed(new ActivityTaskRunnable(this, 0), 100L);
                return;
            }
            this.activity.isRotationLocked = false;
            return;
        }
        if (this.activity.isPortrait) {
            this.activity.isPortrait = false;
            new Handler().postDelayed(new ActivityTaskRunnable(this, 1), 100L);
            return;
        }
        this.activity.isRotationLocked = false;
    }
}
