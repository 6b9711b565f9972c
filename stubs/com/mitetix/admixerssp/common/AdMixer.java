// Stand-in for the AdMixer SSP SDK (the host that loads this adapter): its process-wide settings.
package com.mitetix.admixerssp.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdMixer {
    private static volatile List<String> testDeviceIds = Collections.emptyList();

    private AdMixer() { }

    public static List<String> getTestDeviceIds() {
        return testDeviceIds;
    }

    public static void setTestDeviceIds(List<String> ids) {
        testDeviceIds = ids == null ? Collections.<String>emptyList() : new ArrayList<>(ids);
    }
}
