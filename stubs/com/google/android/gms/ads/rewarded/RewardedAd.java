// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): a rewarded ad.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdServer;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public class RewardedAd extends FullScreenAd {
    private RewardedAd(ResponseInfo responseInfo) {
        super(responseInfo);
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            RewardedAdLoadCallback callback) {
        StandInAdServer.answer(adUnitId, callback::onAdFailedToLoad,
                info -> callback.onAdLoaded(new RewardedAd(info)));
    }

    /** The reward is earned once the ad has been shown, before it is dismissed. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // This stub rewards as soon as the ad is shown, while the SDK rewards only after the user
        // has watched enough of the ad.
        if (present(activity)) listener.onUserEarnedReward(new RewardItem("reward", 1));
    }
}
