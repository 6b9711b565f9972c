// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): what a rewarded load reports.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
