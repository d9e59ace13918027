// Stand-in for the Google Play Billing Library: not the real library. Told the answer to a
// product-details query.
package com.android.billingclient.api;

import payments.PurchaseResult;

import java.util.List;

public interface SkuDetailsResponseListener {
    /**
     * Receives payments.PurchaseResult where the library's listener receives a BillingResult.
     */
    void onSkuDetailsResponse(PurchaseResult result, List<SkuDetails> skuDetailsList);
}
