// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): what a full-screen load reports.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) { }
    public void onAdFailedToLoad(LoadAdError error) { }
}
