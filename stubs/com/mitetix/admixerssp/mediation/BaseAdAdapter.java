// Stand-in for the AdMixer SSP SDK (the host that loads this adapter): the base class of its
// mediation adapters, with only the members that the adapter, the example and the tests use.
package com.mitetix.admixerssp.mediation;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.AdTrace;
import com.mitetix.admixerssp.common.PrivacyConsent;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdAdapter {

    /** What the host hears from an adapter. */
    public interface Listener {
        void onAdReceived();
        void onAdReceiveAdFailed(int code, String message);
        void onAdClick();
        void onInterstitialAdShown();
        void onInterstitialAdClosed();
        void onNativeAdShown();
        void onShowFailed(int code, String message);
        void onEarnedReward();
    }

    private static final String TAG = "BaseAdAdapter";

    protected AdInfo adInfo;
    protected boolean hasAd;
    protected int isInterstitial;
    protected String adformat;
    protected boolean closed;

    private ArrayList<AdNetworkInfo> adConfig;
    private Listener listener;
    private AdTrace adTrace;

    public abstract long getDefaultTimeoutMs();
    public abstract String getAdapterName();
    public abstract String getAdapterVersion();
    public abstract List<String> getRequiredKeys();
    public abstract boolean loadAd(Context ctx, RelativeLayout container);
    public abstract boolean loadInterstitialAd(Context ctx, RelativeLayout container);
    public abstract boolean loadRewardInterstitialAd(Context ctx, RelativeLayout container);
    public abstract boolean loadNativeAd(Context ctx, RelativeLayout container);

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void initAdapter(Context context, ArrayList<AdNetworkInfo> adConfig, AdInfo adInfo) {
        this.adConfig = adConfig;
        this.adInfo = adInfo;
        closed = false;
    }

    public void preInit(Context context, ArrayList<AdNetworkInfo> adConfig) { }

    public void applyPrivacy(PrivacyConsent privacy) { }

    public void onResume() { }

    public void onPause() { }

    public void onDestroy() { }

    public boolean show(Activity activity) {
        return hasAd;
    }

    public void closeAdapter() {
        closed = true;
    }

    public AdNetworkInfo getCurrentNetworkInfo() {
        return adConfig == null || adConfig.isEmpty() ? null : adConfig.get(0);
    }

    public String getParsedKey(String key) {
        AdNetworkInfo info = getCurrentNetworkInfo();
        return info == null ? null : info.getParameter(key);
    }

    public long getTimeoutMs() {
        return getDefaultTimeoutMs();
    }

    public int getHeight() {
        return adInfo == null ? 0 : adInfo.getHeight();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public boolean isStaleCallback() {
        return closed;
    }

    public boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public AdTrace.Builder newAdTrace(String adUnit) {
        return new AdTrace.Builder(getAdapterName(), adUnit);
    }

    public void setAdTrace(AdTrace adTrace) {
        this.adTrace = adTrace;
    }

    public AdTrace getAdTrace() {
        return adTrace;
    }

    public void fireOnAdReceived() {
        AdMixerLog.d(TAG, "%s: ad received", getAdapterName());
        if (listener != null) listener.onAdReceived();
    }

    public void fireOnAdReceiveAdFailed(int code, String message) {
        AdMixerLog.d(TAG, "%s: ad failed %d %s", getAdapterName(), code, message);
        if (listener != null) listener.onAdReceiveAdFailed(code, message);
    }

    public void fireOnAdClick() {
        AdMixerLog.d(TAG, "%s: ad clicked", getAdapterName());
        if (listener != null) listener.onAdClick();
    }

    public void fireOnInterstitialAdShown() {
        AdMixerLog.d(TAG, "%s: ad shown", getAdapterName());
        if (listener != null) listener.onInterstitialAdShown();
    }

    public void fireOnInterstitialAdClosed() {
        AdMixerLog.d(TAG, "%s: ad closed", getAdapterName());
        if (listener != null) listener.onInterstitialAdClosed();
    }

    public void fireOnNativeAdShown() {
        AdMixerLog.d(TAG, "%s: native ad shown", getAdapterName());
        if (listener != null) listener.onNativeAdShown();
    }

    public void fireOnShowFailed(int code, String message) {
        AdMixerLog.d(TAG, "%s: show failed %d %s", getAdapterName(), code, message);
        if (listener != null) listener.onShowFailed(code, message);
    }

    public void fireOnEarnedReward() {
        AdMixerLog.d(TAG, "%s: reward earned", getAdapterName());
        if (listener != null) listener.onEarnedReward();
    }
}
