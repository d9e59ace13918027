/*
 * Robolectric tests of MainActivity's settings panel: each test writes the default
 * SharedPreferences first and only then builds the activity with start, because a second start is
 * expected to show exactly what the first one stored. choose and chosen address a toggle group's
 * options by child index, so every asserted index follows the child order of the layout.
 * compatibilityModeOn has to run before start, so the package manager already resolves the Wi-Fi
 * display action and the stored flag is already set when setup reads them. The main looper is
 * idled after each action so that work the click posted has run before anything is asserted.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings panel: compression, resolution and compatibility mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application's default preferences, the store the activity is shown to write by the
     * assertions below.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static ActivityController<MainActivity> start(boolean pro) {
        // commit rather than apply, so both flags are stored before setup reads them; pro decides
        // whether pro-only options accept a change, as compressionIsProOnly shows.
        prefs().edit().putBoolean("showIntroDone", true).putBoolean("iapPurchasedPro", pro).commit();
        // setup runs create, start and resume; idling afterwards runs what those steps posted to
        // the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Index 0 is the toggle group's first child; idling lets the click's posted work finish before
     * the caller asserts.
     */
    private static void choose(MainActivity activity, int toggleId, int index) {
        ((ViewGroup) activity.findViewById(toggleId)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the index of the first checked child, or -1 when none is checked; every child is
     * cast to CompoundButton, so any other child type throws ClassCastException.
     */
    private static int chosen(MainActivity activity, int toggleId) {
        ViewGroup toggle = activity.findViewById(toggleId);
        for (int i = 0; i < toggle.getChildCount(); i++) {
            if (((CompoundButton) toggle.getChildAt(i)).isChecked()) return i;
        }
        return -1;
    }

    /** Compatibility mode is kept on only where the system has Wi-Fi display settings. */
    private static void compatibilityModeOn() {
        // Registering a resolve entry for this action makes package-manager queries for it find an
        // activity, as a device with Wi-Fi display settings would.
        Intent wifiDisplay = new Intent("android.settings.WIFI_DISPLAY_SETTINGS");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.WifiDisplaySettings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(wifiDisplay, settings);
        // Stored after the resolve entry, and both must be in place before start for the mode to
        // show as on.
        prefs().edit().putBoolean("alternativeEnabled", true).commit();
    }

    @Test
    public void compressionAndResolutionAreStoredAndComeBackOnTheNextStart() {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        activity.findViewById(R.id.settingsImageView).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(2, chosen(activity, R.id.compressionButton));
        assertEquals(1, chosen(activity, R.id.resolutionButton));

        choose(activity, R.id.compressionButton, 1);
        choose(activity, R.id.resolutionButton, 2);
        assertEquals(70, activity.compressionRate);
        assertEquals(70, prefs().getInt("compressionRate", 0));
        assertEquals(1080, prefs().getInt("resolutionRate", 0));
        // The first activity is torn down completely, so the second start can only get 70 and 1080
        // from preferences.
        controller.pause().stop().destroy();

        MainActivity next = start(true).get();
        assertEquals(70, next.compressionRate);
        assertEquals(1080, next.resolutionRate);
        assertEquals(1, chosen(next, R.id.compressionButton));
        assertEquals(2, chosen(next, R.id.resolutionButton));
    }

    @Test
    public void compressionIsProOnly() {
        MainActivity activity = start(false).get();
        choose(activity, R.id.compressionButton, 0);
        assertEquals(2, chosen(activity, R.id.compressionButton));
        assertEquals(50, activity.compressionRate);
        // getInt defaults to 50 here, so a missing key passes as well as a stored 50.
        assertFalse(prefs().getInt("compressionRate", 50) != 50);
    }

    @Test
    public void compatibilityModeOpensTheSystemWifiDisplaySettings() {
        compatibilityModeOn();
        MainActivity activity = start(true).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alternativeLayout).getVisibility());
        assertTrue(((Switch) activity.findViewById(R.id.alternativeSwitch)).isChecked());
        assertEquals(activity.getString(R.string.panel_1_compatibility_mode),
                ((TextView) activity.findViewById(R.id.panel1TextView)).getText().toString());

        activity.findViewById(R.id.panel1Layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.WIFI_DISPLAY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // switching compatibility mode off stores it; switching it on is refused with the Pro notice
        Switch alternative = activity.findViewById(R.id.alternativeSwitch);
        alternative.performClick();
        assertFalse(activity.alternativeEnabled);
        assertFalse(prefs().getBoolean("alternativeEnabled", true));
        alternative.performClick();
        // Idle so the refusal's posted work has run before the switch and the stored flag are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alternative.isChecked());
        assertFalse(prefs().getBoolean("alternativeEnabled", true));
    }

    @Test
    public void leavingCompatibilityModeFromItsDialogStartsMirroringAgain() {
        compatibilityModeOn();
        MainActivity activity = start(true).get();
        activity.findViewById(R.id.panel1Layout).performClick();
        // The neutral button is the dialog's way out of compatibility mode; it clears the stored
        // flag and goes on to start mirroring.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("alternativeEnabled", true));
        // the start button's path runs; with no network it says so
        assertEquals(activity.getString(R.string.no_wifi_lan_snackbar_msg), MainScreen.snackbarText(activity));
    }
}
