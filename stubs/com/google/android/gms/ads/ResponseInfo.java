// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): what answered a request.
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String responseId;
    private final String mediationAdapterClassName;
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    public ResponseInfo(String responseId, String mediationAdapterClassName,
                        AdapterResponseInfo loadedAdapterResponseInfo) {
        this.responseId = responseId;
        this.mediationAdapterClassName = mediationAdapterClassName;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
    }

    public String getResponseId() { return responseId; }
    public String getMediationAdapterClassName() { return mediationAdapterClassName; }
    public AdapterResponseInfo getLoadedAdapterResponseInfo() { return loadedAdapterResponseInfo; }

    @Override
    public String toString() {
        // This stub prints a short summary, while the SDK's ResponseInfo prints the whole response
        // as JSON text.
        return "ResponseInfo{responseId=" + responseId + ", adapter=" + mediationAdapterClassName + "}";
    }
}
