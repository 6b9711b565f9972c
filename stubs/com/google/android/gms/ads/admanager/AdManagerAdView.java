// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): a banner view.
// A fill adds one plain child of the ad size; clicking it reports a click, then, since no person is
// there to come back from the ad, a close on the next main-loop turn. The impression is reported once
// the filled view is attached to a window.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdServer;

public class AdManagerAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private ResponseInfo responseInfo;
    private boolean impressionRecorded;
    private boolean paused;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    /**
     * This stub keeps only the first size, so every fill has that size, while the SDK may serve
     * any of the sizes given.
     */
    public void setAdSizes(AdSize... adSizes) { adSize = adSizes[0]; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public boolean isPaused() { return paused; }
    public void pause() { paused = true; }
    public void resume() { paused = false; }

    public void loadAd(AdManagerAdRequest request) {
        StandInAdServer.answer(adUnitId, error -> {
            if (adListener != null) adListener.onAdFailedToLoad(error);
        }, info -> {
            // With no listener set, this stub drops the fill and shows nothing, while the SDK
            // still shows the ad.
            if (adListener == null) return;
            removeAllViews();
            impressionRecorded = false;
            if (!StandInAdServer.isEmptyBanner()) {
                View creative = new View(getContext());
                creative.setBackgroundColor(0xFF3949AB);
                creative.setOnClickListener(v -> {
                    if (adListener != null) adListener.onAdClicked();
                    post(() -> { if (adListener != null) adListener.onAdClosed(); });
                });
                addView(creative, new LayoutParams(adSize.getWidthInPixels(getContext()),
                        adSize.getHeightInPixels(getContext())));
            }
            responseInfo = info;
            adListener.onAdLoaded();
            recordImpression();
        });
    }

    public void destroy() {
        removeAllViews();
        adListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordImpression();
    }

    private void recordImpression() {
        if (!impressionRecorded && adListener != null && getChildCount() > 0 && isAttachedToWindow()) {
            impressionRecorded = true;
            adListener.onAdImpression();
        }
    }
}
