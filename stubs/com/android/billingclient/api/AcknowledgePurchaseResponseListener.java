// Stand-in for the Google Play Billing Library: not the real library. Told the answer to an
// acknowledgement.
package com.android.billingclient.api;

import payments.PurchaseResult;

public interface AcknowledgePurchaseResponseListener {
    /**
     * Receives PurchaseResult here; the real listener receives BillingResult.
     */
    void onAcknowledgePurchaseResponse(PurchaseResult result);
}
