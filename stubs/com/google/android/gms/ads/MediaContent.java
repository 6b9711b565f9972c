// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): a native ad's media.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/**
 * Holds only a still main image in this stub; the SDK's media content can also carry video.
 */
public final class MediaContent {
    private final Drawable mainImage;

    public MediaContent(Drawable mainImage) {
        this.mainImage = mainImage;
    }

    public Drawable getMainImage() { return mainImage; }
}
