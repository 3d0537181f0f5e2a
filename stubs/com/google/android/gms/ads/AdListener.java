/* Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad network; a load shows a plain placeholder and tells the listener as a real load would. */
package com.google.android.gms.ads;

/** What an ad view or interstitial reports; override what is needed. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
