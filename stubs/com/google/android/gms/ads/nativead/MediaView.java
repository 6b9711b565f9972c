// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): shows a native ad's media.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    /** Shows the main image, when the content has one. */
    public void setMediaContent(MediaContent content) {
        // This stub shows only a still image, while the SDK's MediaView also plays video content.
        removeAllViews();
        if (content == null || content.getMainImage() == null) return;
        ImageView image = new ImageView(getContext());
        image.setImageDrawable(content.getMainImage());
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
