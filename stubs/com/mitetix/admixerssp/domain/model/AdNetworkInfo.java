// Stand-in for the AdMixer SSP SDK (the host that loads this adapter): one network entry of its config.
package com.mitetix.admixerssp.domain.model;

import java.util.Map;

public class AdNetworkInfo {
    private final Map<String, String> parameters;
    private final int width;
    private final int height;

    public AdNetworkInfo(Map<String, String> parameters, int width, int height) {
        this.parameters = parameters;
        this.width = width;
        this.height = height;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
