// Stand-in for the AdMixer SSP SDK (the host that loads this adapter): where an ad came from.
package com.mitetix.admixerssp.common;

public final class AdTrace {
    private final String adapterName;
    private final String adUnit;
    private final String advertiser;
    private final String responseId;
    private final String adapterClassName;
    private final String adSourceName;
    private final String adSourceId;
    private final String adSourceInstanceName;

    private AdTrace(Builder b) {
        adapterName = b.adapterName;
        adUnit = b.adUnit;
        advertiser = b.advertiser;
        responseId = b.responseId;
        adapterClassName = b.adapterClassName;
        adSourceName = b.adSourceName;
        adSourceId = b.adSourceId;
        adSourceInstanceName = b.adSourceInstanceName;
    }

    @Override
    public String toString() {
        return "AdTrace{adapter=" + adapterName + ", adUnit=" + adUnit + ", advertiser=" + advertiser
                + ", responseId=" + responseId + ", adapterClassName=" + adapterClassName
                + ", adSourceName=" + adSourceName + ", adSourceId=" + adSourceId
                + ", adSourceInstanceName=" + adSourceInstanceName + "}";
    }

    public static final class Builder {
        private final String adapterName;
        private final String adUnit;
        private String advertiser;
        private String responseId;
        private String adapterClassName;
        private String adSourceName;
        private String adSourceId;
        private String adSourceInstanceName;

        public Builder(String adapterName, String adUnit) {
            this.adapterName = adapterName;
            this.adUnit = adUnit;
        }

        public Builder advertiser(String v) { advertiser = v; return this; }
        public Builder responseId(String v) { responseId = v; return this; }
        public Builder adapterClassName(String v) { adapterClassName = v; return this; }
        public Builder adSourceName(String v) { adSourceName = v; return this; }
        public Builder adSourceId(String v) { adSourceId = v; return this; }
        public Builder adSourceInstanceName(String v) { adSourceInstanceName = v; return this; }

        public AdTrace build() {
            return new AdTrace(this);
        }
    }
}
