// Stand-in for the Google Mobile Ads SDK: callbacks of an ad. This stand-in loads no ad, so only
// onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
