// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): what an interstitial load reports.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class AdManagerInterstitialAdLoadCallback extends AdLoadCallback<AdManagerInterstitialAd> {
}
