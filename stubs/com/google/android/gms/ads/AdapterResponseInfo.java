// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): the ad source that filled a request.
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adSourceName;
    private final String adSourceId;
    private final String adSourceInstanceName;

    /**
     * Public constructor and three fields only; the SDK's class also reports latency and errors.
     */
    public AdapterResponseInfo(String adSourceName, String adSourceId, String adSourceInstanceName) {
        this.adSourceName = adSourceName;
        this.adSourceId = adSourceId;
        this.adSourceInstanceName = adSourceInstanceName;
    }

    public String getAdSourceName() { return adSourceName; }
    public String getAdSourceId() { return adSourceId; }
    public String getAdSourceInstanceName() { return adSourceInstanceName; }
}
