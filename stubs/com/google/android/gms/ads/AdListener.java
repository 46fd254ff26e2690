// Stand-in for the Google Mobile Ads SDK, which no registry serves: since no ad is ever filled,
// no callback is ever made.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
