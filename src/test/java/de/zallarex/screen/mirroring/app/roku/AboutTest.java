/*
 * Robolectric tests of the about screen, reached from the main screen's about icon. They check the
 * texts and colours shown, the developer-mode toggle on long press of the logo and the diagnostics
 * switch. They also check the Up navigation back to MainActivity, and that stored choices are
 * applied when the screens start again.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The about screen: version, developer mode, diagnostics switch and the way back. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * Matches whole messages logged under the FirebaseAnalytics tag, so "analytics collection
     * enabled" is not counted as a match for a different wording.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    @Test
    public void aboutScreenFromTheAboutIcon() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work MainActivity posts during setup before the icon is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.aboutImageView).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // The about screen is built from the exact intent the main screen started, so extras set
        // by the main screen are kept.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        TextView version = about.findViewById(R.id.versionTxt);
        assertEquals("Version: 1.0.1", version.getText().toString());
        assertEquals(about.getResources().getColor(R.color.GreenYellow), version.getCurrentTextColor());
        assertEquals(about.getString(R.string.emulator_attribution) + about.getString(R.string.emulator_version),
                ((TextView) about.findViewById(R.id.attributionTxt)).getText().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(about);
        // Each long press flips developer mode. The defaults in the assertions are chosen opposite
        // to the expected value, so a key that was never written fails the check.
        about.findViewById(R.id.logoImageView).performLongClick();
        assertTrue(prefs.getBoolean("roku.dev", false));
        assertEquals(about.getResources().getColor(R.color.dev_mode_color), version.getCurrentTextColor());
        about.findViewById(R.id.logoImageView).performLongClick();
        assertFalse(prefs.getBoolean("roku.dev", true));
        assertEquals(about.getResources().getColor(R.color.GreenYellow), version.getCurrentTextColor());

        Switch diagnostics = about.findViewById(R.id.diagnosticsSwitch);
        // Checked with no stored choice, so diagnostics are on by default.
        assertTrue(diagnostics.isChecked());
        diagnostics.performClick();
        assertFalse(prefs.getBoolean("diagnosticsEnabled", true));
        assertTrue(logged("analytics collection disabled"));
        diagnostics.performClick();
        assertTrue(prefs.getBoolean("diagnosticsEnabled", false));
        assertTrue(logged("analytics collection enabled"));

        // The bit test needs a non-zero result because getDisplayOptions packs several flags into
        // one int.
        assertTrue((about.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(about).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(about).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes Up return to the existing main screen instead of stacking a new one on
        // top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theStoredDiagnosticsChoiceHoldsOnTheNextStart() {
        // Written before either activity starts, through the application context, which is the
        // same default preferences file the activities read.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("diagnosticsEnabled", false).putBoolean("roku.dev", true).commit();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertFalse(((Switch) about.findViewById(R.id.diagnosticsSwitch)).isChecked());
        assertEquals(about.getResources().getColor(R.color.dev_mode_color),
                ((TextView) about.findViewById(R.id.versionTxt)).getCurrentTextColor());
        // Clearing the log first means the next match can only come from MainActivity's own start
        // applying the stored choice.
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(logged("analytics collection disabled"));
    }
}
