// Stand-in for the Google Play Billing Library: not the real library. Told when the connection to
// the store is set up (or lost).
package com.android.billingclient.api;

import payments.PurchaseResult;

public interface BillingClientStateListener {
    /**
     * Receives PurchaseResult here; the real listener receives BillingResult.
     */
    void onBillingSetupFinished(PurchaseResult result);

    void onBillingServiceDisconnected();
}
