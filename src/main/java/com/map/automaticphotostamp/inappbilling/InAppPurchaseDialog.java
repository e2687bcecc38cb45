/*
 * Shows a purchase dialog built from the SkuDetails list passed to the constructor: a remove-ads
 * offer and, only when the rewarded-video product is in the list, a watch-video option. onCreate
 * sets the layout, initView finds the views and makes this dialog their click listener, and
 * bindViewData fills in the title and price and stores each SkuDetails as its button's tag.
 * onClick closes the dialog and hands that tag to the callback.
 */
package com.map.automaticphotostamp.inappbilling;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.map.automaticphotostamp.R;

import java.util.List;

public class InAppPurchaseDialog extends Dialog implements View.OnClickListener {

    private List<SkuDetails> skuDetailsList;

    private InAppPurchaseDialogCallback inAppPurchaseDialogCallback;

    private TextView tvOR;
    private TextView tvVideoAdMessage;
    private TextView btnUpgrade, btnWatchVideo;

    /**
     * Only stores the list and callback; nothing is bound until onCreate runs, once the layout
     * exists.
     */
    InAppPurchaseDialog(Context context, List<SkuDetails> skuDetailsList,
                        InAppPurchaseDialogCallback inAppPurchaseDialogCallback) {
        super(context, R.style.DialogTheme);
        this.skuDetailsList = skuDetailsList;
        this.inAppPurchaseDialogCallback = inAppPurchaseDialogCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_purchase_dialog_view);
        // initView must run first, since bindViewData writes to the view fields it assigns.
        initView();
        bindViewData();
    }

    private void initView() {
        btnUpgrade = findViewById(R.id.btnUpgrade);
        btnWatchVideo = findViewById(R.id.btnWatchVideo);
        TextView btnCancel = findViewById(R.id.btnCancel);
        btnUpgrade.setOnClickListener(this);
        btnWatchVideo.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        tvOR = findViewById(R.id.tvOR);
        tvVideoAdMessage = findViewById(R.id.tvVideoAdMessage);
    }

    private void bindViewData() {
        // With a null list nothing is bound, so every button tag stays null.
        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals(InAppPurchase.SKU_REMOVE_ADS)) {
                    ((TextView) findViewById(R.id.tvTitle)).setText(skuDetails.getTitle());
                    // The price string is the format argument of the upgrade string resource.
                    btnUpgrade.setText(getContext().getString(R.string.upgrade, price));
                    // The tag carries the product to onClick, so the click handler needs no lookup
                    // in the list.
                    btnUpgrade.setTag(skuDetails);
                }
                if (sku.equals(InAppPurchase.SKU_REWARDED_VIDEO)) {
                    btnWatchVideo.setTag(skuDetails);
                    // The watch-video button, the OR text and the video message are only made
                    // visible here, when the rewarded product was returned.
                    btnWatchVideo.setVisibility(View.VISIBLE);
                    tvOR.setVisibility(View.VISIBLE);
                    tvVideoAdMessage.setVisibility(View.VISIBLE);
                }
            }
        }

        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals(InAppPurchase.SKU_REMOVE_ADS)) {
                    ((TextView) findViewById(R.id.tvTitle)).setText(skuDetails.getTitle());
                    btnUpgrade.setText(getContext().getString(R.string.upgrade, price));
                    btnUpgrade.setTag(skuDetails);
                }
                if (sku.equals(InAppPurchase.SKU_REWARDED_VIDEO)) {
                    btnWatchVideo.setTag(skuDetails);
                    btnWatchVideo.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every button closes the dialog first, so the callback runs after it is gone; Cancel only
        // closes it.
        switch (v.getId()) {
            case R.id.btnUpgrade:
                dismiss();
                // The tag is null if no remove_ads entry was bound.
                inAppPurchaseDialogCallback.onUpgradeClicked((SkuDetails) v.getTag());
                break;
            case R.id.btnWatchVideo:
                dismiss();
                inAppPurchaseDialogCallback.onWatchVideoClicked((SkuDetails) v.getTag());
                break;
            case R.id.btnCancel:
                dismiss();
                break;
        }
    }
}
