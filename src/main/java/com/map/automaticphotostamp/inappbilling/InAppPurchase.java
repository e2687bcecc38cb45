package com.map.automaticphotostamp.inappbilling;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.RewardResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.utils.CommonUtilities;
import com.map.automaticphotostamp.utils.DialogFactory;
import com.map.automaticphotostamp.utils.PrefsUtils;
import com.map.automaticphotostamp.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchase implements BillingManager.BillingUpdatesListener {

    // Product IDs
    /**
     * Item SKU for "no ads". We have to create a product in the Google Play Developer Console named
     * "remove_ads" with this ID.
     */
    static final String SKU_REMOVE_ADS = "remove_ads";

    /**
     * Item SKU for "rewarded video ad". We have to create a product in the Google Play Developer
     * Console named "rewarded_product" with this ID.
     */
    static final String SKU_REWARDED_VIDEO = "rewarded_product";

    // Preference Keys
    /**
     * Preference Key for boolean flag indicating that remove ad product has been purchased.
     */
    public static final String IS_ADS_REMOVED = "is_ads_removed";

    /**
     * Preference Key for rewarded product's purchase token (used for consuming items).
     */
    private static final String PREFS_REWARDED_PRODUCT_PURCHASE_TOKEN
            = "rewarded_product_purchase_token";

    /**
     * Preference Key for rewarded product's remaining count.
     */
    private static final String PREFS_REWARDED_PRODUCT_COUNT = "rewarded_product_count";

    // Constants
    /**
     * Number of further uses granted after a video ad has been watched.
     */
    private static final int SHOW_VIDEO_AD_COUNT = 4;

    // Activity
    private Activity activity;
    private PurchaseListener purchaseListener;

    // Billing Manager
    private BillingManager billingManager;

    // Flags
    /**
     * Is a video ad loaded and ready to be shown.
     */
    private boolean isVideoLoaded = false;

    /**
     * Is watch video option chosen? If true, the watch video option is offered.
     */
    private boolean isWatchVideo = false;

    // Progress Dialog
    private CustomProgressDialog customProgressDialog;

    public InAppPurchase(Activity activity, PurchaseListener purchaseListener) {
        this.activity = activity;
        this.purchaseListener = purchaseListener;
        this.billingManager = new BillingManager(this.activity, this);
        customProgressDialog = new CustomProgressDialog(activity);
    }

    /**
     * Start in app purchase flow.
     *
     * @param isWatchVideo     If {@code true} the watch video option is offered along with the
     *                         remove ads offer, when a video ad is loaded. Otherwise only the
     *                         remove ads offer is shown.
     * @param purchaseListener Called when purchase is completed. Won't be called if the video ad
     *                         is not watched till the end or no ad is found to be displayed.
     */
    public void startPurchase(boolean isWatchVideo, PurchaseListener purchaseListener) {
        this.isWatchVideo = isWatchVideo;
        this.purchaseListener = purchaseListener;

        if (!PrefsUtils.getBoolean(activity, IS_ADS_REMOVED, false)) {
            int remainingWatchCount = PrefsUtils.getInt(activity,
                    PREFS_REWARDED_PRODUCT_COUNT, 0);
            if (isWatchVideo && (remainingWatchCount != 0)) {
                // A previously watched video ad still has uses left. Reduce the count.
                PrefsUtils.putInt(activity, PREFS_REWARDED_PRODUCT_COUNT,
                        (remainingWatchCount - 1));
                purchaseListener.onPurchaseDone();
                return;
            }
            consumeRewardedProduct();
            if (CommonUtilities.isNetworkAvailable(activity)) {
                customProgressDialog.show();
                initPurchase();
            } else {
                Toast.makeText(activity, R.string.please_connect_to_internet,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            purchaseListener.onPurchaseDone();
        }
    }

    /**
     * Consume rewarded product if it has been purchased, so that it can be purchased again.
     */
    private void consumeRewardedProduct() {
        if (PrefsUtils.containsKey(activity, PREFS_REWARDED_PRODUCT_PURCHASE_TOKEN)) {
            billingManager
                    .consumeAsync(PrefsUtils.getString(activity,
                            PREFS_REWARDED_PRODUCT_PURCHASE_TOKEN, ""));
            PrefsUtils.removeKey(activity, PREFS_REWARDED_PRODUCT_PURCHASE_TOKEN);
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
        this.billingManager.startServiceConnection(new Runnable() {
            @Override
            public void run() {
                loadVideoAd();
            }
        });
    }

    /**
     * Notifies the listener that consumption operation finished.
     *
     * @param purchaseToken Purchase token that was previously passed to
     *                      {@link BillingManager#consumeAsync(String)}
     * @param result        The result of the consumption operation.
     */
    @Override
    public void onConsumeFinished(final String purchaseToken, int result) {

        this.billingManager.startServiceConnection(new Runnable() {
            @Override
            public void run() {
                loadVideoAd();
            }
        });
    }

    /**
     * Called by the Billing Library when new purchases are detected.
     *
     * @param purchases List of updated purchases if present.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            switch (purchase.getSku()) {
                case SKU_REMOVE_ADS:
                    PrefsUtils.putBoolean(activity, IS_ADS_REMOVED, true);
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseDone();
                    }
                    break;
                case SKU_REWARDED_VIDEO:
                    isVideoLoaded = false;
                    PrefsUtils.putString(activity, PREFS_REWARDED_PRODUCT_PURCHASE_TOKEN
                            , purchase.getPurchaseToken());
                    PrefsUtils.putInt(activity, PREFS_REWARDED_PRODUCT_COUNT
                            , SHOW_VIDEO_AD_COUNT);
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseDone();
                    }
                    break;
            }
        }
    }

    /**
     * Initiate in app purchase if the billing service is ready and the available products are
     * returned other wise show error.
     */
    private void initPurchase() {

        // Check if the billing client is initialized
        if (billingManager.getBillingClientResponseCode() > -1) {

            List<String> skuItemList = new ArrayList<>();
            skuItemList.add(SKU_REMOVE_ADS);
            if (isWatchVideo && isVideoLoaded) {
                skuItemList.add(SKU_REWARDED_VIDEO);
            }

            billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuItemList,
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode,
                                                         List<SkuDetails> skuDetailsList) {
                            customProgressDialog.hide();
                            if (responseCode == BillingClient.BillingResponse.OK) {
                                new InAppPurchaseDialog(activity,
                                        skuDetailsList, new InAppPurchaseDialogCallback() {
                                    @Override
                                    public void onUpgradeClicked(SkuDetails skuDetails) {
                                        billingManager.initiatePurchaseFlow(skuDetails,
                                                null);
                                    }

                                    @Override
                                    public void onWatchVideoClicked(SkuDetails skuDetails) {
                                        showVideoAd(skuDetails);
                                    }
                                }).show();
                            } else {
                                DialogFactory.showDialogWithOneButton(activity, null
                                        , "Something went wrong, Please try again later.",
                                        null, null);
                            }
                        }
                    });
        } else {
            Toast.makeText(activity, "Something went wrong, Please try again later.",
                    Toast.LENGTH_LONG).show();
            customProgressDialog.hide();
        }
    }

    /**
     * Show video ad.
     *
     * @param rewardedProductSkuDetails Sku details of rewarded product.
     */
    private void showVideoAd(final SkuDetails rewardedProductSkuDetails) {
        if (rewardedProductSkuDetails.isRewarded()) {
            if (isVideoLoaded) {
                // A rewarded video has been loaded successfully, call initiatePurchaseFlow() to
                // show the video ad; the user is rewarded in onPurchasesUpdated().
                billingManager.initiatePurchaseFlow(rewardedProductSkuDetails, null);
            } else {
                // Load the rewarded video ad first; the user is rewarded in
                // onPurchasesUpdated().
                billingManager.loadRewardedProduct(rewardedProductSkuDetails,
                        new RewardResponseListener() {
                            @Override
                            public void onRewardResponse(int responseCode) {
                                if (responseCode == BillingClient.BillingResponse.OK) {
                                    billingManager.initiatePurchaseFlow(rewardedProductSkuDetails,
                                            null);
                                } else {
                                    Toast.makeText(activity, "Unable to load video, Please try again" +
                                            " later.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Load video ad.
     */
    private void loadVideoAd() {
        if (billingManager != null && billingManager.getBillingClientResponseCode() > -1) {
            if (!isVideoLoaded) {
                List<String> skuItemList = new ArrayList<>();
                skuItemList.add(SKU_REWARDED_VIDEO);

                billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuItemList,
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode,
                                                             List<SkuDetails> skuDetailsList) {
                                if (responseCode == BillingClient.BillingResponse.OK &&
                                        skuDetailsList != null && skuDetailsList.size() > 0) {
                                    final SkuDetails rewardedProductSkuDetails =
                                            skuDetailsList.get(0);
                                    if (rewardedProductSkuDetails.isRewarded()) {
                                        billingManager.loadRewardedProduct(rewardedProductSkuDetails
                                                , new RewardResponseListener() {
                                                    @Override
                                                    public void onRewardResponse(int responseCode) {
                                                        if (responseCode == BillingClient.BillingResponse.OK) {
                                                            isVideoLoaded = true;
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Clean up the billing manager.
     */
    public void destroy () {
        billingManager.destroy();
    }
}
