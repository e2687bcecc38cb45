/*
 * Wraps the billing client for one activity. The constructor connects at once and reports a
 * successful set-up to the listener. Each request is wrapped in a Runnable for
 * startServiceConnection, so it runs at once on a ready client or after a new connection succeeds.
 * A failed set-up drops the Runnable and only records its response code. Purchase results reach
 * the listener through onPurchasesUpdated, consume results through onConsumeFinished, and destroy
 * ends the connection.
 */
package com.map.automaticphotostamp.inappbilling;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.RewardResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Talks to the billing client for one screen: connects it when made, runs each request once the
 * connection is up and hands the purchases it reports to the {@link BillingUpdatesListener}.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        /**
         * The token comes first here, the reverse of the client's onConsumeResponse order.
         */
        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener billingUpdatesListener;
    /**
     * Built once in the constructor; destroy ends its connection.
     */
    private final BillingClient billingClient;

    /**
     * Response code of the billing client's set-up, -1 until it has answered.
     */
    private int billingClientResponseCode = -1;

    public BillingManager(Activity activity, BillingUpdatesListener billingUpdatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = billingUpdatesListener;
        // Passing this routes purchase-flow results to onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                billingUpdatesListener.onBillingClientSetupFinished();
            }
        });
    }

    /**
     * Runs the runnable at once when the client is connected; otherwise connects it first and
     * runs the runnable once set-up has succeeded.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // A ready client skips reconnecting; a lost or ended connection makes the next call
        // connect again.
        if (billingClient.isReady()) {
            executeOnSuccess.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Kept for every answer, so a caller can tell a failure from no answer yet (-1).
                billingClientResponseCode = responseCode;
                // On any other code the Runnable is dropped without a retry, and the request is
                // lost.
                if (responseCode == BillingClient.BillingResponse.OK) executeOnSuccess.run();
            }
        });
    }

    /**
     * -1 before the first set-up answer, afterwards the latest one.
     */
    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    public void querySkuDetailsAsync(final String skuType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Results go straight to the caller's listener.
                billingClient.querySkuDetailsAsync(skuType, skuList, listener);
            }
        });
    }

    /**
     * @param oldSku the product this purchase replaces; only subscriptions replace one and this
     *               app sells none, so it is always null.
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetails, String oldSku) {
        // The outcome of the flow arrives in onPurchasesUpdated, not from this call.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                billingClient.launchBillingFlow(activity, skuDetails);
            }
        });
    }

    public void loadRewardedProduct(final SkuDetails skuDetails,
                                    final RewardResponseListener listener) {
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // The listener hears whether the rewarded product was loaded.
                billingClient.loadRewardedSku(skuDetails, listener);
            }
        });
    }

    public void consumeAsync(final String purchaseToken) {
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String token) {
                        // Every consume answer is forwarded with its code, failures included.
                        billingUpdatesListener.onConsumeFinished(token, responseCode);
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Cancelled or failed flows, and a null purchase list, reach no listener.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            billingUpdatesListener.onPurchasesUpdated(purchases);
        }
    }

    public void destroy() {
        // Called from the owning activity's onDestroy.
        billingClient.endConnection();
    }
}
