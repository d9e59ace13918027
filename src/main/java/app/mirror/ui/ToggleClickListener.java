/*
 * Binds one boolean at construction and, on click, routes to billingManager: true restores
 * purchases and false starts a new purchase flow. Which button was pressed is ignored.
 */
package app.mirror.ui;

import android.content.DialogInterface;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

/**
 * "Okay" of the evaluation notice that handlePurchaseRequest shows when another app market is
 * present: goes on with the request, restoring purchases or starting the purchase flow.
 */
public final class ToggleClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean marketAvailable;

    public ToggleClickListener(MainActivity activity, boolean marketAvailable) {
        this.activity = activity;
        this.marketAvailable = marketAvailable;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // marketAvailable is fixed when the listener is built, so a change in markets while the
        // notice is open does not alter the choice.
        if (this.marketAvailable) {
            this.activity.billingManager.restorePurchases();
        } else {
            this.activity.billingManager.launchPurchaseFlow();
        }
    }
}
