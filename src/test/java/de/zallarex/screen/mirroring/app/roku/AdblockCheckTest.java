/*
 * Checks what a user who is not pro sees when the ad host is blocked. The test waits for a notice
 * dialog to appear, checks that the activity counts itself paused, then presses the notice's
 * positive button. That starts a purchase that ends cancelled.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs in its own JVM (pom: adblocker-network), where the ad host resolves to 0.0.0.0 as behind a
 * DNS ad blocker: a user who is not pro gets the ad-blocker notice, whose button leads to the upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class AdblockCheckTest {
    /**
     * Picks the shown AlertDialog whose message view reads the no_wifi_message string; other
     * dialogs, or ones without a message view, are skipped.
     */
    private static AlertDialog notice(MainActivity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog instanceof AlertDialog && message != null
                    && activity.getString(R.string.no_wifi_message).contentEquals(message.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void blockedAdHostShowsTheNoticeThatLeadsToTheUpgrade() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog notice = null;
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
        // results posted from the lookup get to run.
        for (int i = 0; i < 100 && (notice = notice(activity)) == null; i++) {
            Thread.sleep(50); // the lookup runs off the main thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(notice);
        // isPaused is set once the notice is up.
        assertTrue(activity.isPaused);

        // Upgrade: the purchase flow, which the unpaid billing stand-in ends as cancelled
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The purchase result is posted to the main looper, so it must be idled before the
        // snackbar can be read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.purchase_error_cancelled), snackbar.getText().toString());
        // The cancelled purchase leaves HD off.
        assertTrue(!activity.isHdEnabled);
    }
}
