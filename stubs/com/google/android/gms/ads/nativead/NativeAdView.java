// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): the view that holds a native ad.
// After setNativeAd, a click on a registered asset view reports a click, attaching to a window
// reports the impression once, and the AdChoices icon sits in the corner that the options name.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class NativeAdView extends FrameLayout {
    public static final String ADCHOICES_TAG = "AdChoices";
    private static final int[] ADCHOICES_GRAVITY = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT };

    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private View advertiserView;
    private MediaView mediaView;
    private NativeAd nativeAd;
    private boolean impressionRecorded;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View v) { headlineView = v; }
    public View getHeadlineView() { return headlineView; }
    public void setBodyView(View v) { bodyView = v; }
    public View getBodyView() { return bodyView; }
    public void setCallToActionView(View v) { callToActionView = v; }
    public View getCallToActionView() { return callToActionView; }
    public void setIconView(View v) { iconView = v; }
    public View getIconView() { return iconView; }
    public void setAdvertiserView(View v) { advertiserView = v; }
    public View getAdvertiserView() { return advertiserView; }
    public void setMediaView(MediaView v) { mediaView = v; }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        for (View v : new View[] { headlineView, bodyView, callToActionView, iconView, advertiserView, mediaView }) {
            // In this stub a click is only reported to the ad's listener, while the SDK also opens
            // the ad's destination.
            if (v != null) v.setOnClickListener(clicked -> { if (nativeAd != null) nativeAd.reportClick(); });
        }
        ImageView adChoices = new ImageView(getContext());
        adChoices.setTag(ADCHOICES_TAG);
        adChoices.setImageDrawable(new ColorDrawable(0xFF00ACC1));
        int size = Math.round(15 * getResources().getDisplayMetrics().density);
        addView(adChoices, new LayoutParams(size, size, ADCHOICES_GRAVITY[ad.getAdChoicesPlacement()]));
        recordImpression();
    }

    public void destroy() {
        nativeAd = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordImpression();
    }

    private void recordImpression() {
        // In this stub, being attached to a window is enough, while the SDK waits until the ad is
        // actually on screen.
        if (!impressionRecorded && nativeAd != null && isAttachedToWindow()) {
            impressionRecorded = true;
            nativeAd.reportImpression();
        }
    }
}
