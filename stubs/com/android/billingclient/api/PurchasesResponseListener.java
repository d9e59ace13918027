// Stand-in for the Google Play Billing Library: not the real library. Told the answer to a query of
// the purchases owned.
package com.android.billingclient.api;

import payments.PurchaseResult;

import java.util.List;

public interface PurchasesResponseListener {
    /**
     * Receives payments.PurchaseResult where the library's listener receives a BillingResult.
     */
    void onQueryPurchasesResponse(PurchaseResult result, List<Purchase> purchases);
}
