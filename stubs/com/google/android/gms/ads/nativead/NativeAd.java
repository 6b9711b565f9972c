// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): a native ad.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdServer;

import java.util.List;
import java.util.Map;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() { return drawable; }
    }

    private final Map<String, String> texts;
    private final List<String> images;
    private final ResponseInfo responseInfo;
    private final NativeAdOptions options;
    private AdListener listener;

    public NativeAd(Map<String, String> texts, List<String> images, ResponseInfo responseInfo,
                    AdListener listener, NativeAdOptions options) {
        this.texts = texts;
        this.images = images;
        this.responseInfo = responseInfo;
        this.listener = listener;
        this.options = options;
    }

    public String getHeadline() { return texts.get("Headline"); }
    public String getBody() { return texts.get("Body"); }
    public String getCallToAction() { return texts.get("CallToAction"); }
    public String getAdvertiser() { return texts.get("Advertiser"); }
    public ResponseInfo getResponseInfo() { return responseInfo; }

    public Image getIcon() {
        return images.contains("Icon") ? new Image(StandInAdServer.image("Icon")) : null;
    }

    public MediaContent getMediaContent() {
        return new MediaContent(images.contains("MainImage") ? StandInAdServer.image("MainImage") : null);
    }

    /** After destroy the ad reports nothing more. */
    public void destroy() {
        // This stub only stops further click and impression reports, so the assets can still be
        // read, while the SDK releases the ad.
        listener = null;
    }

    int getAdChoicesPlacement() { return options.getAdChoicesPlacement(); }

    void reportClick() {
        if (listener != null) listener.onAdClicked();
    }

    void reportImpression() {
        if (listener != null) listener.onAdImpression();
    }
}
