// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): loads native and custom-format ads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

public class AdLoader {
    private final Builder builder;
    private boolean loading;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public boolean isLoading() { return loading; }

    /** A fill is a custom-format ad when a format was registered and the server serves one, else a native ad. */
    public void loadAd(AdRequest request) {
        // The request is never read; the SDK's AdLoader sends its targeting with the load.
        loading = true;
        Builder b = builder;
        StandInAdServer.answer(b.adUnitId, error -> {
            loading = false;
            if (b.adListener != null) b.adListener.onAdFailedToLoad(error);
        }, info -> {
            loading = false;
            if (b.customFormatId != null && StandInAdServer.isCustomFormatFill()) {
                b.customFormatListener.onCustomFormatAdLoaded(new NativeCustomFormatAd(
                        StandInAdServer.texts(), StandInAdServer.images(), b.customClickListener));
            } else if (b.nativeListener != null) {
                b.nativeListener.onNativeAdLoaded(new NativeAd(StandInAdServer.texts(),
                        StandInAdServer.images(), info, b.adListener, b.options));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;
        private NativeAdOptions options = new NativeAdOptions.Builder().build();
        private String customFormatId;
        private NativeCustomFormatAd.OnCustomFormatAdLoadedListener customFormatListener;
        private NativeCustomFormatAd.OnCustomClickListener customClickListener;

        /**
         * The context is ignored in this stub.
         */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions nativeAdOptions) {
            options = nativeAdOptions;
            return this;
        }

        public Builder forCustomFormatAd(String formatId,
                                         NativeCustomFormatAd.OnCustomFormatAdLoadedListener listener,
                                         NativeCustomFormatAd.OnCustomClickListener clickListener) {
            customFormatId = formatId;
            customFormatListener = listener;
            customClickListener = clickListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
