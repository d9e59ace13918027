/*
 * Walks the first-start intro of the main activity page by page through its buttons. At each step
 * it checks page visibility, the requested orientation, the notification permission request with
 * code 31, and the stored showIntroDone flag. The helpers idle the main looper after every build
 * and click, so posted page changes have run before anything is asserted. Robolectric starts each
 * test with fresh preferences and permissions. A returning start is therefore built inside the
 * same test, and the pro and already-granted cases are arranged by writing a preference and
 * granting the permission before the activity is built.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The intro on a first start. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    /**
     * The one permission the intro asks for, used both as the expected request and as the array
     * passed back in simulated results.
     */
    private static final String[] NOTIFY = {Manifest.permission.POST_NOTIFICATIONS};

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity posted during setup, so the intro's first state is settled before
        // the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks only this view's own visibility flag, unlike MainScreen.shown, which also needs every
     * ancestor to be visible, so a page counts as hidden only by its own wrapper.
     */
    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstStartWalksThePagesAndTheNextStartGoesStraightToTheMainScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, R.id.introWrapperOuterLayout));
        // Phones are held in portrait while the intro shows; the tablet test further down expects
        // no such lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        click(activity, R.id.introPage1Button1);
        // For a user without pro, page 1 leads to page 2; the pro test shows the same button going
        // straight to page 3.
        assertTrue(!shown(activity, R.id.introPage1WrapperLayout) && shown(activity, R.id.introPage2WrapperLayout));
        click(activity, R.id.introPage2Button2);
        assertTrue(!shown(activity, R.id.introPage2WrapperLayout) && shown(activity, R.id.introPage3WrapperLayout));

        // Robolectric records the permission request instead of showing a system prompt, so the
        // answer is delivered by hand below with the same request code.
        click(activity, R.id.introPage3Button1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(31, request.requestCode);
        assertArrayEquals(NOTIFY, request.requestedPermissions);
        assertTrue(shown(activity, R.id.introPage3Button2));
        // The permission is granted in the shadow before the callback runs, so any permission
        // check the callback makes agrees with the GRANTED result, and the button is relabelled.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(31, NOTIFY, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted", ((Button) activity.findViewById(R.id.introPage3Button1)).getText().toString());

        click(activity, R.id.introPage3Button2);
        assertTrue(shown(activity, R.id.introPage4WrapperLayout));
        click(activity, R.id.introPage4Button1);
        assertTrue(!shown(activity, R.id.introPage4WrapperLayout) && shown(activity, R.id.introPage5WrapperLayout));
        click(activity, R.id.introPage5Button1);
        assertTrue(!shown(activity, R.id.introWrapperOuterLayout));
        // The flag is written on the last page, and it is what makes the next start skip the
        // intro.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showIntroDone", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        // The first activity is torn down before the second is built; the preferences written
        // above stay for the rest of this test.
        controller.pause().stop().destroy();

        MainActivity next = start();
        assertTrue(!shown(next, R.id.introWrapperOuterLayout));
        // On a returning start no orientation is requested at all, so it reads unspecified rather
        // than the sensor value that ends the intro.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, next.getRequestedOrientation());
    }

    @Test
    public void proUsersSkipTheUpgradePagesAndAGrantedPermissionIsNotAskedAgain() {
        // commit() writes synchronously, so the activity already sees the pro flag when setup
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("iapPurchasedPro", true).commit();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(NOTIFY);
        MainActivity activity = start();
        click(activity, R.id.introPage1Button1);
        assertTrue(!shown(activity, R.id.introPage2WrapperLayout) && shown(activity, R.id.introPage3WrapperLayout));
        assertEquals("Permission Granted", ((Button) activity.findViewById(R.id.introPage3Button1)).getText().toString());
        assertTrue(shown(activity, R.id.introPage3Button2));
        click(activity, R.id.introPage3Button1);
        // The permission is already granted, so tapping the allow button makes no new request.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        click(activity, R.id.introPage3Button2);
        // Pro users also skip page 4 and go from page 3 straight to page 5.
        assertTrue(!shown(activity, R.id.introPage4WrapperLayout) && shown(activity, R.id.introPage5WrapperLayout));
    }

    @Test
    public void deniedNotificationsShowTheRationaleOrTheSettingsDialog() {
        MainActivity activity = start();
        // A denial while the rationale flag is unset is treated as permanent, so the dialog offers
        // the app's settings page.
        activity.onRequestPermissionsResult(31, NOTIFY, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_post_notification_denied_permanently_msg),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names this app by a package: URI built from the package name.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // With the rationale flag set, even an empty results array, as for a cancelled request,
        // brings the plain denied dialog, and the button reads Allow again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY[0], true);
        activity.onRequestPermissionsResult(31, NOTIFY, new int[0]);
        assertEquals(activity.getString(R.string.permission_post_notification_denied_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(activity.getString(R.string.label_allow),
                ((Button) activity.findViewById(R.id.introPage3Button1)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsKeepTheirOrientationDuringTheIntro() {
        // The sw600dp qualifier gives the device a tablet-width screen, and there the intro never
        // requests an orientation, before or after its pages.
        MainActivity activity = start();
        assertTrue(shown(activity, R.id.introWrapperOuterLayout));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        click(activity, R.id.introPage1Button1);
        click(activity, R.id.introPage2Button2);
        // Page 3 is left through its continue button without answering the permission; the intro
        // does not require an answer.
        click(activity, R.id.introPage3Button2);
        click(activity, R.id.introPage4Button1);
        click(activity, R.id.introPage5Button1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
