// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): an interstitial ad.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdServer;

public class AdManagerInterstitialAd extends FullScreenAd {
    private AdManagerInterstitialAd(ResponseInfo responseInfo) {
        super(responseInfo);
    }

    /**
     * This stub ignores the context and the request, so the answer depends only on the ad unit and
     * the ad server's settings.
     */
    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        StandInAdServer.answer(adUnitId, callback::onAdFailedToLoad,
                info -> callback.onAdLoaded(new AdManagerInterstitialAd(info)));
    }

    public void show(Activity activity) {
        present(activity);
    }
}
