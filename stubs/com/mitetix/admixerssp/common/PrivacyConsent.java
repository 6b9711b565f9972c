// Stand-in for the AdMixer SSP SDK (the host that loads this adapter): the user's privacy consent.
package com.mitetix.admixerssp.common;

public final class PrivacyConsent {
    private final Integer coppaChildDirected;

    /** @param coppaChildDirected the COPPA tag (1 child-directed, 0 not), or null for no COPPA */
    public PrivacyConsent(Integer coppaChildDirected) {
        this.coppaChildDirected = coppaChildDirected;
    }

    public boolean hasCoppa() {
        return coppaChildDirected != null;
    }

    public Integer getCoppaChildDirected() {
        return coppaChildDirected;
    }
}
