// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): a custom-format native ad.
// Its clicks and impressions are reported to the stand-in ad server, where a test can read them.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.StandInAdServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeCustomFormatAd {
    public interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    public interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }

    private final Map<String, String> texts;
    private final List<String> images;
    private final OnCustomClickListener clickListener;

    public NativeCustomFormatAd(Map<String, String> texts, List<String> images, OnCustomClickListener clickListener) {
        this.texts = texts;
        this.images = images;
        this.clickListener = clickListener;
    }

    public List<String> getAvailableAssetNames() {
        List<String> names = new ArrayList<>(texts.keySet());
        names.addAll(images);
        return names;
    }

    public CharSequence getText(String assetName) { return texts.get(assetName); }

    public NativeAd.Image getImage(String assetName) {
        return images.contains(assetName) ? new NativeAd.Image(StandInAdServer.image(assetName)) : null;
    }

    public void performClick(String assetName) {
        // This stub always records the click and passes it to the listener if one is set, while
        // the SDK opens the ad's click-through when no custom click listener is set.
        StandInAdServer.reportClick(assetName);
        if (clickListener != null) clickListener.onCustomClick(this, assetName);
    }

    public void recordImpression() {
        StandInAdServer.reportImpression();
    }

    public void destroy() {
        texts.clear();
        images.clear();
    }
}
