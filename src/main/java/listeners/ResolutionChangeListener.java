/*
 * Maps the resolution selector's index to a stored resolution value and persists it under
 * "resolutionRate". The activity field and the preference are always written together.
 */
package listeners;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

/**
 * Resolution selector: indexes 0 to 3 stand for 540, 720, 1080 and 0, the values onResume maps
 * back to the selector from the "resolutionRate" preference. Any other index keeps the current
 * value, which is still saved. commit() writes synchronously.
 */
public final class ResolutionChangeListener implements MultiStateToggleButton.OnValueChangedListener {
    public final MainActivityBase activity;

    public ResolutionChangeListener(MainActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onValueChanged(int index) {
        // Example: tapping the third state gives index 2, which sets 1080; index 3 sets 0, which
        // onResume maps back to the fourth state.
        if (index == 0) {
            activity.resolutionRate = 540;
        } else if (index == 1) {
            activity.resolutionRate = 720;
        } else if (index == 2) {
            activity.resolutionRate = 1080;
        } else if (index == 3) {
            activity.resolutionRate = 0;
        }
        // Written for every call, even an unmapped index, so the preference always matches the
        // field after a change.
        activity.prefsEditor.putInt("resolutionRate", activity.resolutionRate);
        activity.prefsEditor.commit();
    }
}
