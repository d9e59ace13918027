/*
 * Checks when MainActivity's rating prompt appears and what its answers store. startAfterUses
 * writes usesCount before the activity is built. click presses a button on the latest dialog and
 * returns whatever dialog is latest after it. showRatingDialog is called directly; when it shows
 * nothing, the latest dialog stays the one shown earlier, which the tests check by identity.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rating prompt: every third counted use, yes to the store page, later and no stored. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private static MainActivity startAfterUses(int uses) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("usesCount", uses).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void thirdCountedUseShowsThePromptAndYesOpensTheStorePage() {
        MainActivity activity = startAfterUses(2);
        // The dialog already up after start, kept to tell whether a later call shows anything new.
        Dialog licence = ShadowAlertDialog.getLatestDialog();
        activity.showRatingDialog();
        // With two counted uses, no prompt appears.
        assertTrue(ShadowAlertDialog.getLatestDialog() == licence);

        // A mirror click counts one use, taking usesCount from 2 to 3, and the prompt then
        // appears.
        activity.mirrorClickListener.onClick(activity.mirrorButton);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("usesCount", 0));
        activity.showRatingDialog();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(licence, prompt);
        assertEquals(activity.getString(R.string.rating_intro_default_title), shadowOf(prompt).getTitle().toString());

        // Yes on the intro leads to the main rating dialog; yes there opens the store page and
        // stores ratingRemindLater as false.
        AlertDialog rate = click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.rating_main_title), shadowOf(rate).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ratingRemindLater", true));
    }

    @Test
    public void laterKeepsThePromptAndNoStopsIt() {
        MainActivity activity = startAfterUses(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        activity.showRatingDialog();
        // No on the intro and then no on the dialog that follows stores ratingRemindLater as true,
        // so the prompt can come again.
        click(DialogInterface.BUTTON_NEGATIVE);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("ratingRemindLater", false));

        activity.showRatingDialog();
        click(DialogInterface.BUTTON_POSITIVE);
        // Yes and then neutral stores false, and after that showRatingDialog shows nothing new.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.getBoolean("ratingRemindLater", true));
        Dialog last = ShadowAlertDialog.getLatestDialog();
        activity.showRatingDialog();
        assertTrue(ShadowAlertDialog.getLatestDialog() == last);
    }
}
