// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): hears that initialization finished.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
