/*
 * Drives in-app billing for a MainActivity: initBillingClient builds a PurchaseClient and starts
 * its connection, and queryPurchases asks for SKU details of the single configured product.
 * launchPurchaseFlow buys the first loaded SkuDetails, and restorePurchases queries owned in-app
 * purchases. Async results from the client go to BillingCallback or BillingSetupListener objects
 * that are handed this controller. Purchase and restore proceed only once isSetupComplete holds
 * and a client exists; otherwise they report an error to the activity and may restart setup. The
 * public fields are shared state, and activity must be set before initialising or buying.
 */
package billing;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import payments.PurchaseClient;

final public class BillingController
{
    /**
     * Read once, when the class is initialised. MainActivityBase.appContext must already be set, or
     * initialisation fails with a NullPointerException.
     */
    final public static List productIds = Collections.singletonList(MainActivityBase.appContext.getString(2131821161));
    /**
     * Serves as Context, purchases listener and target of every error report in this class.
     */
    public MainActivity activity;
    /**
     * Any non-empty value makes isSetupComplete false. queryPurchases sets it to "Load - Not
     * Ready", and the restore and purchase error texts append it after their prefix; nothing in
     * this class clears it.
     */
    public String statusMessage;
    public PurchaseClient billingClient;
    public List skuDetailsList;
    public boolean setupFinished;

    /**
     * For example, setupFinished true with statusMessage "Load - Not Ready" gives false, and
     * setupFinished true with statusMessage null gives true.
     */
    public final boolean isSetupComplete()
    {
        if (setupFinished && (statusMessage == null || statusMessage.length() == 0))
            return true;
        else
            return false;
    }

    public final void queryPurchases()
    {
        // A missing client ends in an exception: throw null raises a NullPointerException,
        // never a silent return.
        if (billingClient == null)
        {
            throw null;
        }

        // When the client exists but is not ready, no query is made and the status text is
        // recorded instead, which also blocks purchase and restore.
        final boolean ready = billingClient.isReady();
        if (!ready)
        {
            statusMessage = "Load - Not Ready";
            return;
        }

        // productIds holds exactly one id, so exactly one in-app SKU is requested.
        final ArrayList<String> skuList = new ArrayList<>(productIds);
        final SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(PurchaseClient.SkuType.INAPP).build();
        if (billingClient == null)
        {
            throw null;
        }

        // Returns before any details are known; the answer reaches a BillingCallback tied to this
        // controller.
        billingClient.querySkuDetailsAsync(params, new BillingCallback(this));
    }

    public final void restorePurchases()
    {
        final MainActivity activity = this.activity;
        if (isSetupComplete())
        {
            final PurchaseClient billingClient = this.billingClient;
            if (billingClient == null)
            {
                // Setup counts as complete but there is no client: the failure is reported and,
                // unlike launchPurchaseFlow, no new client is built.
                activity.reportPurchaseFailure("Restore - Setup - Billing not initialized");
            }
            else
            {
                // query owned in-app purchases; every outcome is reported to the listener
                final BillingCallback listener = new BillingCallback(this);
                billingClient.queryPurchasesAsync(PurchaseClient.SkuType.INAPP, listener);
            }
        }
        else
        {
            // The reason is statusMessage when non-empty, else a default; for example,
            // statusMessage "Load - Not Ready" reports "Restore - Load - Not Ready". Setup is then
            // started again, so a later call may succeed.
            activity.reportPurchaseFailure("Restore - " + ((statusMessage == null || statusMessage.length() == 0 ? "Setup not finished yet" : statusMessage)));
            initBillingClient();
        }
    }

    /**
     * Each call builds a fresh client and replaces the field. setupFinished and statusMessage are
     * left unchanged here.
     */
    public final void initBillingClient()
    {
        final MainActivity activity = this.activity;
        // The activity serves as both the Context and the purchases listener, so a null activity
        // fails the builder's checks.
        final PurchaseClient billingClient = PurchaseClient.newBuilder(activity).enablePendingPurchases().setListener(this.activity).build();

        // Stored before startConnection, so the field already holds the new client when the
        // connection starts.
        this.billingClient = billingClient;
        final BillingSetupListener billingClientStateChangedListener = new BillingSetupListener(this);
        // Connecting is left to the client. The setup listener is given this controller.
        billingClient.startConnection(billingClientStateChangedListener);
    }

    /**
     * Launches a purchase only when setup is complete, a client exists and skuDetailsList has
     * entries; any other state reports why and restarts either setup or the SKU query, and
     * launches nothing in that call.
     */
    public final void launchPurchaseFlow()
    {
        final MainActivity activity = this.activity;
        if (isSetupComplete())
        {
            final PurchaseClient billingClient = this.billingClient;
            if (billingClient != null)
            {
                final BillingFlowParams flowParams;
                if (skuDetailsList != null && !(skuDetailsList.isEmpty()))
                {
                    List skuDetailsListSaved = skuDetailsList;
                    if (skuDetailsListSaved == null)
                    {
                        throw null;
                    }

                    // Only the first entry is used, whatever the list's length.
                    final SkuDetails skuDetails = (SkuDetails) skuDetailsListSaved.get(0);
                    flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                    final PurchaseClient client = this.billingClient;
                    if (client == null)
                    {
                        throw null;
                    }

                    // The purchase outcome goes to the listener set on the client, which
                    // initBillingClient made the activity.
                    client.launchBillingFlow(activity, flowParams);
                }
                else
                {
                    final List savedList = skuDetailsList;
                    if (savedList == null)
                    {
                        // A null list starts a SKU details query instead of a purchase.
                        activity.reportPurchaseError("Purchase - List not initialized");
                        queryPurchases();
                    }
                    else
                    {
                        if (savedList == null)
                        {
                            throw null;
                        }

                        final boolean isEmpty = savedList.isEmpty();
                        if (isEmpty)
                        {
                            // An empty list is handled the same way as a null one: report, then
                            // re-query.
                            activity.reportPurchaseError("Purchase - List empty");
                            queryPurchases();
                        }
                    }
                }
            }
            else
            {
                // Setup is complete but the client is missing, so it is built again.
                activity.reportPurchaseError("Purchase - Setup - Billing not initialized");
                initBillingClient();
            }
        }
        else
        {
            // Same message rule as restorePurchases, with a "Purchase - " prefix.
            activity.reportPurchaseError("Purchase - " + ((statusMessage == null || statusMessage.length() == 0 ? "Setup not finished yet" : statusMessage)));
            initBillingClient();
        }
    }
}
