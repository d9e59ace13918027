/*
 * Counts analytics events from log lines under the FirebaseAnalytics tag. It shows that the
 * diagnostics switch on the about screen controls whether a failed upgrade reports a
 * purchase_error event. Preferences persist between the activities built in one test.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Analytics events reach the Firebase stand-in; About's diagnostics switch turns collection off and on. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * The trailing space after the name stops longer names from counting; "event purchase_error_x
     * ..." does not match purchase_error.
     */
    private static int events(String name) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            count += item.msg.startsWith("event " + name + " ") ? 1 : 0;
        }
        return count;
    }

    /**
     * Each call flips the stored choice once; from the default of on, the first call turns
     * collection off and the second turns it back on.
     */
    private static void toggleDiagnostics() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.diagnosticsSwitch).performClick();
        about.finish();
    }

    @Test
    public void diagnosticsSwitchTurnsCollectionOffAndOn() {
        // Turned off before MainActivity starts, so the app begins with collection disabled.
        toggleDiagnostics();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("diagnosticsEnabled", true));
        activity.findViewById(R.id.upgradeButton).performClick();
        // Two seconds of idle give any delayed report the chance to appear, so a count of zero
        // means nothing was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, events("purchase_error"));

        toggleDiagnostics();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("diagnosticsEnabled", false));
        activity.findViewById(R.id.upgradeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event: the earlier click, made while collection was off, left nothing
        // behind.
        assertEquals(1, events("purchase_error"));
    }
}
