// Stand-in for the Google Play Billing Library (BillingClient, named as the app's files name it):
// not the real library. No store is reached and nothing is sold: the connection is set up at once,
// product queries list the products asked for (without a price), every purchase flow ends "user
// cancelled" (code 1) with no purchase, and queries of owned purchases find none. Only a test's
// own call to setPurchasedForTest makes a purchase. Answers come on the main looper.
package payments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import requests.AcknowledgeParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class PurchaseClient {
    private static final String TAG = "PurchaseClient";

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** Purchases a test set; the stand-in store itself never adds one. */
    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static final Set<PurchaseClient> clients = Collections.newSetFromMap(new WeakHashMap<PurchaseClient, Boolean>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DialogButtonListener purchasesListener;
    private volatile boolean ready;

    private PurchaseClient(DialogButtonListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * FOR TESTS ONLY: records {@code purchase} as owned (later queries of owned purchases return it)
     * and delivers it, code OK, to the purchases listener of every client made so far, as the end of
     * a paid purchase flow would. {@code null} forgets all purchases set so far.
     */
    public static void setPurchasedForTest(Purchase purchase) {
        final List<PurchaseClient> targets;
        synchronized (PurchaseClient.class) {
            if (purchase == null) {
                testPurchases.clear();
                return;
            }
            testPurchases.add(purchase);
            targets = new ArrayList<>(clients);
        }
        for (PurchaseClient client : targets) {
            client.deliverPurchases(new PurchaseResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Ready is set before the setup answer is posted, so isReady() is true at once, whereas in
        // the library it turns true only once the connection to Play is set up.
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new PurchaseResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(notReady(), null);
                }
            });
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new PurchaseResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /** Starts a purchase flow; it ends "user cancelled", told to the purchases listener. */
    public PurchaseResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is never used: no purchase screen appears, whereas the library opens the
        // Play purchase screen over it.
        if (!ready) {
            return notReady();
        }
        Log.i(TAG, "Purchase flow for " + params.getSkuDetails().getSku() + ": the stand-in store sells nothing");
        deliverPurchases(new PurchaseResult(BillingResponseCode.USER_CANCELED, "Stand-in store: nothing is sold"), null);
        return new PurchaseResult(BillingResponseCode.OK, "");
    }

    /**
     * The skuType argument is ignored and every purchase a test set is returned, whereas the
     * library returns only purchases of the type asked for.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        if (!ready) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryPurchasesResponse(notReady(), new ArrayList<Purchase>());
                }
            });
            return;
        }
        final List<Purchase> owned;
        synchronized (PurchaseClient.class) {
            owned = new ArrayList<>(testPurchases);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new PurchaseResult(BillingResponseCode.OK, ""), owned);
            }
        });
    }

    /** Acknowledges a purchase a test set; any other token is not owned. */
    public void acknowledge(AcknowledgeParams params, final AcknowledgePurchaseResponseListener listener) {
        // There is no ready check, so acknowledging works even before startConnection, whereas the
        // library answers SERVICE_DISCONNECTED to a client that is not connected.
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (PurchaseClient.class) {
            for (int i = 0; i < testPurchases.size(); i++) {
                Purchase purchase = testPurchases.get(i);
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    try {
                        JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                        // The stored copy keeps the purchase JSON with acknowledged set to true
                        // but gets an empty signature, whereas purchases from the library carry
                        // Play's signature.
                        testPurchases.set(i, new Purchase(json.toString(), ""));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final PurchaseResult result = new PurchaseResult(code, code == BillingResponseCode.OK ? "" : "Item not owned");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private void deliverPurchases(final PurchaseResult result, final List<Purchase> purchases) {
        post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onPurchasesUpdated(result, purchases);
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static PurchaseResult notReady() {
        return new PurchaseResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
    }

    public static final class Builder {
        private final Context context;
        private DialogButtonListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchases = true;
            return this;
        }

        public Builder setListener(DialogButtonListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            PurchaseClient client = new PurchaseClient(listener);
            synchronized (PurchaseClient.class) {
                clients.add(client);
            }
            return client;
        }
    }
}
