// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): the ad server.
// It answers every request on the main looper; what the next requests get (an error code, an
// empty banner, a latency, the creative, a native fill in place of a custom-format one) is set by
// the caller's own code only, never by the adapter.
package com.google.android.gms.ads;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class StandInAdServer {
    public static final String DOMAIN = "com.google.android.gms.ads";
    private static final String[] MESSAGES = { "Internal error.", "Invalid request.", "Network error.", "No fill." };

    private static Integer errorCode;
    private static boolean emptyBanner;
    private static boolean customFormatFill;
    private static long latencyMs;
    private static Map<String, String> texts;
    private static List<String> images;
    private static final List<String> clickedAssets = new ArrayList<>();
    private static int impressions;
    private static int responses;

    static {
        reset();
    }

    private StandInAdServer() { }

    /** Back to filling every request at once with the default creative; forgets what was reported. */
    public static void reset() {
        errorCode = null;
        emptyBanner = false;
        customFormatFill = true;
        latencyMs = 0;
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("Headline", "Stand-in headline");
        defaults.put("Body", "Stand-in body text");
        defaults.put("CallToAction", "Open");
        defaults.put("Advertiser", "Stand-in advertiser");
        setCreative(defaults, Arrays.asList("Icon", "MainImage"));
        clickedAssets.clear();
        impressions = 0;
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
    }

    /** Later requests fail with this AdRequest error code; null fills them again. */
    public static void setErrorCode(Integer code) { errorCode = code; }

    /** Later banner fills carry no creative. */
    public static void setEmptyBanner(boolean empty) { emptyBanner = empty; }

    /** Whether later fills for a loader that registered a custom format are custom-format ads (the default) or native ads. */
    public static void setCustomFormatFill(boolean custom) { customFormatFill = custom; }

    public static boolean isCustomFormatFill() { return customFormatFill; }

    public static void setLatencyMs(long ms) { latencyMs = ms; }

    /** What later native fills carry: text assets by name, in order, and the names of image assets. */
    public static void setCreative(Map<String, String> textAssets, List<String> imageAssets) {
        texts = new LinkedHashMap<>(textAssets);
        images = new ArrayList<>(imageAssets);
    }

    /** The custom-format assets whose clicks were reported, in order. */
    public static List<String> clickedAssets() { return Collections.unmodifiableList(clickedAssets); }

    /** How many custom-format impressions were reported. */
    public static int impressions() { return impressions; }

    public static void reportClick(String asset) { clickedAssets.add(asset); }

    public static void reportImpression() { impressions++; }

    public static boolean isEmptyBanner() { return emptyBanner; }

    public static Map<String, String> texts() { return new LinkedHashMap<>(texts); }

    public static List<String> images() { return new ArrayList<>(images); }

    /** A plain solid image: the icon and every other image asset in two colours. */
    public static Drawable image(String asset) {
        return new ColorDrawable("Icon".equals(asset) ? 0xFF1E88E5 : 0xFF43A047);
    }

    /** Answers one request after the latency: an error for a missing unit or when asked, else a fill. */
    public static void answer(String adUnitId, Consumer<LoadAdError> onError, Consumer<ResponseInfo> onFill) {
        Integer code = adUnitId == null || adUnitId.isEmpty() ? Integer.valueOf(AdRequest.ERROR_CODE_INVALID_REQUEST) : errorCode;
        String responseId = "stand-in-" + (++responses);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (code == null) {
                onFill.accept(new ResponseInfo(responseId, StandInAdServer.class.getName(),
                        new AdapterResponseInfo("Stand-in ad server", "0", adUnitId)));
            } else {
                String message = code >= 0 && code < MESSAGES.length ? MESSAGES[code] : "Error " + code + ".";
                onError.accept(new LoadAdError(code, message, DOMAIN, null));
            }
        }, latencyMs);
    }
}
