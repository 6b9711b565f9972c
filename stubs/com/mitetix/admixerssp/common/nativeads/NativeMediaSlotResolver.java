// Stand-in for the AdMixer SSP SDK (the host that loads this adapter): puts a media view in a layout.
package com.mitetix.admixerssp.common.nativeads;

import android.view.View;
import android.view.ViewGroup;

public final class NativeMediaSlotResolver {
    private NativeMediaSlotResolver() { }

    /** Puts {@code media} where {@code placeholder} stood: same parent, index, layout params and id. */
    public static void resolveAndPlace(View placeholder, View media) {
        if (!(placeholder.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) placeholder.getParent();
        int index = parent.indexOfChild(placeholder);
        ViewGroup.LayoutParams params = placeholder.getLayoutParams();
        parent.removeViewAt(index);
        media.setId(placeholder.getId());
        parent.addView(media, index, params);
    }
}
