// Stand-in for the AdMixer SSP SDK (the host that loads this adapter): where the AdChoices icon goes.
package com.mitetix.admixerssp.common.nativeads;

public enum AdChoicesPosition {
    DEFAULT,
    LEFT_TOP,
    LEFT_BOTTOM,
    RIGHT_BOTTOM
}
