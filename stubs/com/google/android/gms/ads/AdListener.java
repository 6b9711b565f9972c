// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): what a banner or native load reports.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdOpened callback.
 */
public abstract class AdListener {
    public void onAdClosed() { }
    public void onAdFailedToLoad(LoadAdError error) { }
    public void onAdClicked() { }
    public void onAdLoaded() { }
    public void onAdImpression() { }
}
