// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): what interstitial and rewarded ads share.
// Showing puts a plain overlay on the Activity; clicking it reports a click, and since no person
// is there to close it, it is dismissed on the next main-loop turn.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class FullScreenAd {
    public static final String OVERLAY_TAG = "stand-in full-screen ad";

    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback;
    private boolean shown;

    protected FullScreenAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows the ad once; false, after reporting why, when it cannot be shown. */
    protected boolean present(Activity activity) {
        String problem = shown ? "The ad has already been shown."
                : activity.isFinishing() || activity.isDestroyed() ? "The activity is finishing or destroyed."
                : !activity.getWindow().getDecorView().isAttachedToWindow() ? "The app is not in the foreground."
                : null;
        if (problem != null) {
            // Every failure here uses code 0; the SDK reports distinct codes, such as one for a
            // reused ad and one for an app not in the foreground.
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(0, problem, StandInAdServer.DOMAIN));
            return false;
        }
        shown = true;
        TextView overlay = new TextView(activity);
        overlay.setTag(OVERLAY_TAG);
        overlay.setText("Ad");
        overlay.setTextColor(0xFFFFFFFF);
        overlay.setBackgroundColor(0xFF37474F);
        overlay.setOnClickListener(v -> { if (callback != null) callback.onAdClicked(); });
        activity.addContentView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (callback != null) callback.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(() -> {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
        return true;
    }
}
