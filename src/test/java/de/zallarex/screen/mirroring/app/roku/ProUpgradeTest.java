/*
 * Exercises MainActivity's pro purchase paths against PurchaseClient, whose owned purchase the
 * test sets through setPurchasedForTest. With nothing set, every purchase button ends in the
 * cancelled snackbar and changes nothing. With a purchase set, the app turns HD on, stores
 * iapPurchasedPro and acknowledges the purchase. Each test builds its own activity and drains the
 * main looper before checking.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import com.android.billingclient.api.Purchase;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import payments.PurchaseClient;

/** Upgrade, intro and deal purchase buttons, a purchase set by the test, and restore. */
@RunWith(RobolectricTestRunner.class)
public class ProUpgradeTest {
    @After
    public void forgetPurchases() {
        // setPurchasedForTest is static; clearing it stops a purchase from leaking into the next
        // test.
        PurchaseClient.setPurchasedForTest(null);
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs only the tasks due now on the main looper and does not advance its clock.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseButtonsEndInTheCancelledSnackbarWhileUnpaid() {
        MainActivity activity = start();
        String cancelled = activity.getString(R.string.purchase_error_cancelled);
        // The three buttons are clicked in turn on the same activity.
        int[] buttons = {R.id.upgradeButton, R.id.introPage2Button1, R.id.dealImageView};
        for (int id : buttons) {
            activity.findViewById(id).performClick();
            idle();
            assertTrue("snackbar after " + activity.getResources().getResourceEntryName(id),
                    MainScreen.shows(activity, cancelled));
            // Six seconds pass on the fake clock between buttons, so a button's check is not met
            // by the snackbar left by the one before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        // The cancelled purchases change nothing: HD stays off and the stored flag stays false.
        assertTrue(!activity.isHdEnabled);
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("iapPurchasedPro", false));
    }

    @Test
    public void cancelledPurchaseOnAnIntroPageGoesOnToTheNextPage() {
        MainActivity activity = start();
        activity.findViewById(R.id.introPage1Button1).performClick();
        // Page 1's button only moves on to page 2; the purchase button there, once cancelled,
        // moves on to page 3.
        activity.findViewById(R.id.introPage2Button1).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.introPage2WrapperLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.introPage3WrapperLayout).getVisibility());
    }

    @Test
    public void purchaseSetByTheTestMakesTheAppProAndIsAcknowledged() throws Exception {
        MainActivity activity = start();
        // A purchase of the pro product that is not yet acknowledged.
        PurchaseClient.setPurchasedForTest(new Purchase("{\"productId\":\"" + activity.getString(R.string.pro_subscription_id)
                + "\",\"purchaseToken\":\"token-1\",\"purchaseState\":0,\"acknowledged\":false}", ""));
        // idle runs the work that setting the purchase posted to the main looper.
        idle();

        assertTrue(activity.isHdEnabled);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("iapPurchasedPro", false));
        assertEquals(activity.getString(R.string.pro_unlocked_panel_4), activity.panel4TextView.getText().toString());
        assertEquals("Purchased", ((TextView) activity.findViewById(R.id.introPage2Button1)).getText().toString());
        List<Purchase> owned = new ArrayList<>();
        // Queries the owned purchases again to see the acknowledgement the app made; the callback
        // fills owned once idle runs it.
        activity.billingManager.billingClient.queryPurchasesAsync(PurchaseClient.SkuType.INAPP, (result, purchases) -> owned.addAll(purchases));
        idle();
        assertTrue(owned.get(0).isAcknowledged());
    }

    @Test
    public void restoreFindsNothingAndSaysSo() {
        MainActivity activity = start();
        activity.findViewById(R.id.restoreButton).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The restore dialog is matched by the literal text of its message.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Restore - No purchase found"));
    }
}
