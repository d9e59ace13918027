/*
 * Touches only the controller's setupFinished flag and, after a good setup, its queryPurchases; a
 * later setup answer overwrites the flag either way.
 */
package billing;

import com.android.billingclient.api.BillingClientStateListener;

import payments.PurchaseClient;
import payments.PurchaseResult;

/**
 * Told by the billing client when its connection is set up or lost. A successful setup marks
 * the controller ready and loads the product details; a lost connection marks it not ready, so
 * the next purchase or restore starts a new client.
 */
final public class BillingSetupListener implements BillingClientStateListener
{
    public final BillingController controller;

    public BillingSetupListener(BillingController controller)
    {
        this.controller = controller;
    }

    @Override
    public final void onBillingSetupFinished(PurchaseResult result)
    {
        controller.setupFinished = result.responseCode == PurchaseClient.BillingResponseCode.OK;
        // queryPurchases is called only after an OK setup; a failed one leaves the flag false and
        // asks for nothing.
        if (controller.setupFinished)
            controller.queryPurchases();
    }

    @Override
    public final void onBillingServiceDisconnected()
    {
        controller.setupFinished = false;
    }
}
