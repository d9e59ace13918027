package billing;

import B.f_2;

import F.n_2;

import L1.g_2;

import R1.i_2;
import R1.q_2;
import R1.u_2;

import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zzco;
import com.google.android.gms.internal.play_billing.zze;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

import java.util.ArrayList;
import java.util.List;

import v1.m_2;

/**
 * Holds the billing client and its state. Purchase and restore go ahead only while
 * isSetupComplete() is true. Otherwise they report the reason and start a new client.
 */
final public class BillingController
{
    /**
     * Read once, when the class is initialised. MainActivityBase.appContext must already be set, or
     * initialisation fails with a NullPointerException.
     */
    final public static List productIds = m_2.g(MainActivityBase.appContext.getString(2131821161));
    public ItemAdapter adapter;
    public MainActivity activity;
    public String statusMessage;
    public R1.b_2 billingClient;
    public List skuDetailsList;
    public boolean setupFinished;

    public final boolean isSetupComplete()
    {
        // A non-empty statusMessage blocks use even after setupFinished is set. For example, "Load
        // - Not Ready" keeps this false.
        if (setupFinished && (statusMessage == null || statusMessage.length() == 0))
            return true;
        else
            return false;
    }

    public final void queryPurchases()
    {
        // A missing client ends in an exception. At the latest, throw null raises a
        // NullPointerException, never a silent return.
        if (billingClient == null)
        {
            H2.e_2.g("billingClient");
            throw null;
        }

        final boolean ready = billingClient.b();
        if (!ready)
        {
            // Setting this message also makes isSetupComplete() false, so later purchases report
            // it instead of proceeding.
            statusMessage = "Load - Not Ready";
            return;
        }

        // A copy, so the request never shares the static productIds list.
        final ArrayList<String> skuList = new ArrayList<>(productIds);
        final g_2 params = new g_2('\0', 7);
        params.l = skuList;
        if (billingClient == null)
        {
            H2.e_2.g("billingClient");
            throw null;
        }

        billingClient.d(params, new BillingCallback(this));
    }

    public final void restorePurchases()
    {
        final MainActivity activity = this.activity;
        if (isSetupComplete())
        {
            final R1.b_2 billingClient = this.billingClient;
            if (billingClient == null)
            {
                activity.reportPurchaseFailure("Restore - Setup - Billing not initialized");
            }
            else
            {
                // query owned in-app purchases; every outcome is reported to the listener
                final BillingCallback listener = new BillingCallback(this);
                // Each early exit calls listener.a exactly once and then returns, so the callback
                // always hears an outcome.
                if (!billingClient.b())
                {
                    final R1.d notReady = u_2.l;
                    billingClient.s(2, 9, notReady);
                    listener.a(notReady, zzco.zzl());
                    return;
                }

                if (TextUtils.isEmpty("inapp"))
                {
                    zze.zzl("BillingClient", "Please provide a valid product type.");
                    final R1.d invalidType = u_2.g;
                    billingClient.s(50, 9, invalidType);
                    listener.a(invalidType, zzco.zzl());
                    return;
                }

                // When f returns null, the failure from g() is logged through s and also reported
                // to the listener.
                if (R1.b_2.f(new i_2(billingClient, listener, 0), 30000L, new f_2(billingClient, listener, 11), billingClient.p(), billingClient.i()) == null)
                {
                    final R1.d failure = billingClient.g();
                    billingClient.s(25, 9, failure);
                    listener.a(failure, zzco.zzl());
                }
            }
        }
        else
        {
            // Reports the stored status, or a default when there is none, and then starts a new
            // client so a later restore can succeed.
            activity.reportPurchaseFailure("Restore - " + ((statusMessage == null || statusMessage.length() == 0 ? "Setup not finished yet" : statusMessage)));
            initBillingClient();
        }
    }

    /**
     * Builds a new client on every call and replaces the field. Neither setupFinished nor
     * statusMessage is changed here.
     */
    public final void initBillingClient()
    {
        final MainActivity activity = this.activity;
        final R1.a_2 billingClientBuilder = new R1.a_2(activity);
        billingClientBuilder.a = new n_2(6);
        // The activity serves as both the Context and the purchases listener, so a null activity
        // fails the checks below.
        billingClientBuilder.c = this.activity;
        if (activity == null)
        {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }

        if (billingClientBuilder.c == null)
        {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }

        if (billingClientBuilder.a == null)
        {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }

        final R1.b_2 billingClient;
        if (billingClientBuilder.c != null)
        {
            final n_2 pendingPurchases = billingClientBuilder.a;
            final R1.f_2 purchasesListener = billingClientBuilder.c;
            if (billingClientBuilder.a())
            {
                billingClient = new q_2(pendingPurchases, activity, purchasesListener);
            }
            else
            {
                billingClient = new R1.b_2(pendingPurchases, activity, purchasesListener);
            }
        }
        else
        {
            final n_2 pendingPurchases = billingClientBuilder.a;
            if (billingClientBuilder.a())
            {
                billingClient = new q_2(pendingPurchases, activity);
            }
            else
            {
                billingClient = new R1.b_2(pendingPurchases, activity);
            }
        }

        this.billingClient = billingClient;
        final g_2 billingClientStateChangedListener = new g_2(this, 16);
        // Connecting is left to the client. The g_2 listener is given this controller.
        billingClient.e(billingClientStateChangedListener);
    }

    public final void launchPurchaseFlow()
    {
        final MainActivity activity = this.activity;
        if (isSetupComplete())
        {
            final R1.b_2 billingClient = this.billingClient;
            if (billingClient != null)
            {
                final R1.c flowParams;
                // Only the first SkuDetails entry is offered, so the list needs at least one
                // entry.
                if (skuDetailsList != null && !(skuDetailsList.isEmpty()))
                {
                    final C1.b_2 flowParamsBuilder = new C1.b_2();
                    flowParamsBuilder.l = new n_2(4);
                    List skuDetailsListSaved = skuDetailsList;
                    if (skuDetailsListSaved == null)
                    {
                        H2.e_2.g("skuDetailsListSaved");
                        throw null;
                    }

                    final SkuDetails skuDetails = (SkuDetails) skuDetailsListSaved.get(0);
                    final ArrayList selectedSkuDetails = new ArrayList<>();
                    selectedSkuDetails.add(skuDetails);
                    flowParamsBuilder.k = selectedSkuDetails;
                    flowParams = flowParamsBuilder.t();
                    final R1.b_2 client = this.billingClient;
                    if (client == null)
                    {
                        H2.e_2.g("billingClient");
                        throw null;
                    }

                    client.c(activity, flowParams);
                }
                else
                {
                    // A null list and an empty list both lead to a fresh query, and the user must
                    // tap purchase again.
                    final List savedList = skuDetailsList;
                    if (savedList == null)
                    {
                        activity.reportPurchaseError("Purchase - List not initialized");
                        queryPurchases();
                    }
                    else
                    {
                        if (savedList == null)
                        {
                            H2.e_2.g("skuDetailsListSaved");
                            throw null;
                        }

                        final boolean isEmpty = savedList.isEmpty();
                        if (isEmpty)
                        {
                            activity.reportPurchaseError("Purchase - List empty");
                            queryPurchases();
                        }
                    }
                }
            }
            else
            {
                activity.reportPurchaseError("Purchase - Setup - Billing not initialized");
                initBillingClient();
            }
        }
        else
        {
            activity.reportPurchaseError("Purchase - " + ((statusMessage == null || statusMessage.length() == 0 ? "Setup not finished yet" : statusMessage)));
            initBillingClient();
        }
    }
}
