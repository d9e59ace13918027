/*
 * Checks the dialog the main activity shows when its licence check refuses, and what each of its
 * actions does. Every start reaches the dialog after one looper idle. The positive button opens
 * the store page and keeps the activity alive, while the negative button and cancelling both
 * finish it. The Before method clears the static retryDialogShown flag in state.AppState so that
 * each test begins without it set.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence check refuses on every start; its dialog offers the store page or exit. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    @Before
    public void newProcess() {
        // The "dialog shown" flag is process-wide; earlier tests in this JVM may have left it set.
        state.AppState.retryDialogShown = false;
    }

    /**
     * setup() plus one idle lets the refused check post its dialog, which getLatestDialog then
     * returns.
     */
    private MainActivity startUntilLicenceDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void refusedLicenceShowsDialogWhoseStoreButtonOpensTheStorePage() {
        MainActivity activity = startUntilLicenceDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.lbl_warning), shadowOf(dialog).getTitle().toString());
        // A refused licence leaves casting off and the stored boolean flag at false.
        assertFalse(MainActivityBase.isCasting);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("l", false));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // A market: URI for this app's own package; the activity is still running after starting
        // it.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitButtonAndCancelFinishTheApp() {
        MainActivity activity = startUntilLicenceDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // A second activity in the same test refuses again and shows a new dialog, and cancelling
        // that one finishes it just like the exit button.
        MainActivity second = startUntilLicenceDialog();
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }
}
