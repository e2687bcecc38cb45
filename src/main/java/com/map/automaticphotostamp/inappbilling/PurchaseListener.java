package com.map.automaticphotostamp.inappbilling;

public interface PurchaseListener {

    /**
     * Called when purchase is completed. Won't be called if user hasn't watched the complete
     * video ad.
     */
    void onPurchaseDone();
}
