// Stand-in for the Google Play Billing Library (PurchasesUpdatedListener, named as the app's files name it):
// not the real library. Told the end of each purchase flow, with the purchases it made (null when
// none).
package payments;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface DialogButtonListener {
    /**
     * Takes a PurchaseResult where the Billing Library passes a BillingResult.
     */
    void onPurchasesUpdated(PurchaseResult result, List<Purchase> purchases);
}
