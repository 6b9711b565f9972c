/*
 * Plays the host in a single Robolectric run, printing what happens. It reads format, adunit_code,
 * native_custom_format_id, height and target_rect from system properties and builds a one-entry
 * AdNetworkInfo config and a native binder. It then inits the adapter, applies COPPA consent 1 and
 * requests the chosen format. After idling the main looper it shows a full-screen ad, or for
 * banner and native attaches the view and prints its tree. Every listener callback becomes one
 * printed line, so the output reads as the event order a host would see, ending with the trace and
 * the close.
 */
package com.mitetix.admanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.PrivacyConsent;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;
import com.mitetix.admixerssp.mediation.BaseAdAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part, as the AdMixer SSP SDK would: builds the config, creates the adapter, loads
 * one format, shows it and closes. Run from the README:
 * {@code mvn -q test -Dtest=AdmanagerExample -Dformat=native -Dadunit_code=/6499/example/native}.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmanagerExample {

    @Test
    public void run() {
        // Any value other than interstitial, reward or native, including the default banner, falls
        // through to loadAd.
        String format = System.getProperty("format", "banner");
        Map<String, String> params = new HashMap<>();
        // Only keys given on the command line enter params; without adunit_code the load fails
        // through the listener, as the adapter test shows.
        for (String key : new String[] { "adunit_code", "native_custom_format_id" }) {
            if (System.getProperty(key) != null) params.put(key, System.getProperty(key));
        }
        // A non-numeric height throws NumberFormatException before any ad work starts.
        int height = Integer.parseInt(System.getProperty("height", "0"));
        // target_rect is given as left,top,right,bottom, e.g. 0,0,150,200; commas become spaces
        // because Rect.unflattenFromString reads the space-separated form, and it returns null for
        // a string that doesn't match.
        Rect targetRect = System.getProperty("target_rect") == null ? null
                : Rect.unflattenFromString(System.getProperty("target_rect").replace(',', ' '));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        ArrayList<AdNetworkInfo> config = new ArrayList<>();
        config.add(new AdNetworkInfo(params, 0, height));
        NativeAdViewBinder binder = new NativeAdViewBinder.Builder(android.R.layout.activity_list_item)
                .titleId(android.R.id.text1).mainViewId(android.R.id.icon).addGAMAdAttribute(true).build();
        System.out.println("host: format=" + format + ", params=" + params + ", height=" + height
                + ", targetRect=" + targetRect);

        AdmanagerAdapter adapter = new AdmanagerAdapter();
        adapter.setListener(new BaseAdAdapter.Listener() {
            public void onAdReceived() { System.out.println("event: received"); }
            public void onAdReceiveAdFailed(int code, String message) { System.out.println("event: failed " + code + " " + message); }
            public void onAdClick() { System.out.println("event: click"); }
            public void onInterstitialAdShown() { System.out.println("event: shown"); }
            public void onInterstitialAdClosed() { System.out.println("event: closed"); }
            public void onNativeAdShown() { System.out.println("event: native shown"); }
            public void onShowFailed(int code, String message) { System.out.println("event: show failed " + code + " " + message); }
            public void onEarnedReward() { System.out.println("event: reward earned"); }
        });
        adapter.initAdapter(activity, config, new AdInfo(0, targetRect, binder));
        // Consent 1 writes COPPA tag 1 into MobileAds' global configuration before the load.
        adapter.applyPrivacy(new PrivacyConsent(1));
        System.out.println(adapter.getAdapterName() + " " + adapter.getAdapterVersion() + ": load " + format);
        boolean requested = format.equals("interstitial") ? adapter.loadInterstitialAd(activity, container)
                : format.equals("reward") ? adapter.loadRewardInterstitialAd(activity, container)
                : format.equals("native") ? adapter.loadNativeAd(activity, container)
                : adapter.loadAd(activity, container);
        System.out.println("load returned " + requested);
        // Runs the main-looper tasks due now so the load's answer arrives before show or getView
        // is called.
        shadowOf(Looper.getMainLooper()).idle();

        if (format.equals("interstitial") || format.equals("reward")) {
            System.out.println("show returned " + adapter.show(activity));
            shadowOf(Looper.getMainLooper()).idle();
        } else if (adapter.getView() != null) {
            // A scaled banner comes back in a wrapper the adapter has already attached; a view
            // with no parent is added here so print reaches it from container.
            if (adapter.getView().getParent() == null) container.addView(adapter.getView());
            shadowOf(Looper.getMainLooper()).idle();
            print(container, "");
        }
        System.out.println("trace: " + adapter.getAdTrace());
        adapter.closeAdapter();
        System.out.println("closed");
    }

    /**
     * Prints one line per view, depth first, with id entry name, text, string tag, visibility and
     * laid-out size, indenting children two spaces per level.
     */
    private static void print(View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : " id=" + v.getResources().getResourceEntryName(v.getId());
        String text = (v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "")
                + (v.getTag() instanceof String ? " tag=" + v.getTag() : "");
        String shown = v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.GONE ? "gone" : "invisible";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + " " + shown
                + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
