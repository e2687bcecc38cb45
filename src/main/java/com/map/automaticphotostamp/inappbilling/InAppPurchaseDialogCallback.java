package com.map.automaticphotostamp.inappbilling;

import com.android.billingclient.api.SkuDetails;

public interface InAppPurchaseDialogCallback {

    /**
     * When user has selected remove ads option, this callback will be called.
     *
     * @param skuDetails Sku details of remove ads product.
     */
    void onUpgradeClicked(SkuDetails skuDetails);

    /**
     * When user has selected watch video option, this callback will be called.
     *
     * @param skuDetails Sku details of rewarded product.
     */
    void onWatchVideoClicked(SkuDetails skuDetails);
}
