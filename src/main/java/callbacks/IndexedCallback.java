/*
 * index is stored but never read, and the answer is ignored whatever its response code, so a
 * failed acknowledgement leaves no trace here.
 */
package callbacks;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;

import payments.PurchaseResult;

/**
 * Told the answer to the acknowledgement of the Pro purchase (MainActivity.onPurchasesUpdated,
 * index 11). The purchase is already granted by then, so the answer needs no action.
 */
public final class IndexedCallback implements AcknowledgePurchaseResponseListener {
    public final int index;

    public IndexedCallback(int index) {
        this.index = index;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(PurchaseResult result) {
    }
}
