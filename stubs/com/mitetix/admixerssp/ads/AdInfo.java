// Stand-in for the AdMixer SSP SDK (the host that loads this adapter): what the host asks of one ad.
package com.mitetix.admixerssp.ads;

import android.graphics.Rect;

import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;

public class AdInfo {
    private final int height;
    private final Rect targetRect;
    private final NativeAdViewBinder adViewBinder;

    /**
     * @param height     the banner height in dp that the host asks for, 0 for none
     * @param targetRect where the host places the ad, in px, or null
     */
    public AdInfo(int height, Rect targetRect, NativeAdViewBinder adViewBinder) {
        this.height = height;
        this.targetRect = targetRect;
        this.adViewBinder = adViewBinder;
    }

    public int getHeight() {
        return height;
    }

    public Rect getTargetRect() {
        return targetRect;
    }

    public NativeAdViewBinder getAdViewBinder() {
        return adViewBinder;
    }
}
