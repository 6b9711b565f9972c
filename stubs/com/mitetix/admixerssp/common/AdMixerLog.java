// Stand-in for the AdMixer SSP SDK (the host that loads this adapter): its log, written to android.util.Log.
package com.mitetix.admixerssp.common;

import android.util.Log;

public final class AdMixerLog {
    private AdMixerLog() { }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void w(String tag, Throwable t) {
        Log.w(tag, t);
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
