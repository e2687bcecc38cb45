// Stand-in for the Google Play Billing client library (1.x API): callback of BillingClient.
package com.android.billingclient.api;

public interface RewardResponseListener {
    void onRewardResponse(int responseCode);
}
