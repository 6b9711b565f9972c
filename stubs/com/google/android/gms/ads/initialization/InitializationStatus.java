// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): the state after initialization.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus{ready}";
    }
}
