/*
 * Holds the controller and writes into it. onSkuDetailsResponse stores the product list on the
 * controller. onQueryPurchasesResponse forwards to controller.activity, either to
 * onPurchasesUpdated or to reportPurchaseFailure with a "Restore - " message.
 */
package billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import payments.PurchaseClient;
import payments.PurchaseResult;

/**
 * Hears the answers BillingController asks for: the product details (kept for the purchase
 * flow) and the owned purchases of a restore (handed to the activity's purchase handling, or
 * reported when there is none).
 */
final public class BillingCallback implements SkuDetailsResponseListener, PurchasesResponseListener
{
    public final BillingController controller;

    public BillingCallback(BillingController controller)
    {
        this.controller = controller;
    }

    @Override
    public final void onSkuDetailsResponse(PurchaseResult result, List<SkuDetails> skuDetailsList)
    {
        // Kept only when the query succeeded; otherwise the purchase flow finds no list and
        // queries again.
        if (result.responseCode == PurchaseClient.BillingResponseCode.OK)
            controller.skuDetailsList = skuDetailsList;
    }

    @Override
    public final void onQueryPurchasesResponse(PurchaseResult result, List<Purchase> purchases)
    {
        // OK with an empty list reports "Restore - No purchase found", and any other code reports
        // the result's toString. isEmpty runs only when the code is OK, so a null list with an
        // error code does not throw.
        if (result.responseCode == PurchaseClient.BillingResponseCode.OK && !purchases.isEmpty())
            controller.activity.onPurchasesUpdated(result, purchases);
        else
            controller.activity.reportPurchaseFailure("Restore - " + (result.responseCode == PurchaseClient.BillingResponseCode.OK ? "No purchase found" : result.toString()));
    }
}
