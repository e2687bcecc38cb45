// Stand-in for the Google Play Billing client library (1.x API): a Play Store that sells nothing
// and where nothing was bought. Set-up succeeds, product queries answer ITEM_UNAVAILABLE. Only a
// test may stock it with products (STOCK), which it then sells. Callbacks arrive on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * Products on sale, empty by default. Only tests add to it (and clear it afterwards).
     */
    public static final List<SkuDetails> STOCK = new ArrayList<>();

    /**
     * Purchase tokens bought and not yet consumed.
     */
    private static final Set<String> OWNED = new HashSet<>();
    private static int lastToken;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no checks and ignores the context passed to newBuilder. The Play Billing
         * library's build() instead throws IllegalArgumentException when the context or the
         * purchases listener is missing; here a missing listener shows up only as a
         * NullPointerException once a purchase is reported.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        handler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public void endConnection() {
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void querySkuDetailsAsync(String skuType, List<String> skus,
                                     final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = find(sku);
            if (details != null && details.getType().equals(skuType)) found.add(details);
        }
        final int code = !ready ? BillingResponse.SERVICE_DISCONNECTED
                : found.isEmpty() ? BillingResponse.ITEM_UNAVAILABLE : BillingResponse.OK;
        handler.post(() -> listener.onSkuDetailsResponse(code, found));
    }

    public void loadRewardedSku(SkuDetails skuDetails, final RewardResponseListener listener) {
        SkuDetails details = find(skuDetails.getSku());
        final int code = !ready ? BillingResponse.SERVICE_DISCONNECTED
                : details != null && details.isRewarded() ? BillingResponse.OK
                : BillingResponse.ITEM_UNAVAILABLE;
        handler.post(() -> listener.onRewardResponse(code));
    }

    /**
     * Buys a stocked product at once (there is no store UI) and reports it to the
     * PurchasesUpdatedListener.
     */
    public int launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
        final int code;
        final List<Purchase> purchases;
        if (find(skuDetails.getSku()) != null) {
            String token = "token" + (++lastToken);
            OWNED.add(token);
            code = BillingResponse.OK;
            purchases = Collections.singletonList(new Purchase(skuDetails.getSku(), token));
        } else {
            code = BillingResponse.ITEM_UNAVAILABLE;
            purchases = null;
        }
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(code, purchases));
        return code;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final int code = !ready ? BillingResponse.SERVICE_DISCONNECTED
                : OWNED.remove(purchaseToken) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        handler.post(() -> listener.onConsumeResponse(code, purchaseToken));
    }

    private static SkuDetails find(String sku) {
        for (SkuDetails details : STOCK) {
            if (details.getSku().equals(sku)) return details;
        }
        return null;
    }
}
