/*
 * Drives AdmanagerAdapter through Robolectric the way a mediation host would. Each test resets
 * StandInAdServer and the test device ids, builds a fresh Activity with a RelativeLayout
 * container, and logs every listener callback as a short string in events. Helpers build an
 * AdNetworkInfo config carrying adunit_code, request one format, then idle the main looper so
 * queued answers and callbacks run before the assertions. The Jobs tests follow each format end to
 * end. The Rules tests pin down error mapping, banner sizing, native asset binding, and how
 * privacy settings on MobileAds are written and restored. Assertions compare the whole ordered
 * event list, so an extra, missing or reordered callback fails a test.
 */
package com.mitetix.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.StandInAdServer;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.PrivacyConsent;
import com.mitetix.admixerssp.common.nativeads.AdChoicesPosition;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;
import com.mitetix.admixerssp.mediation.BaseAdAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdmanagerAdapterTest {
    /**
     * Sent as adunit_code in every config; no assertion here depends on its value, only on the key
     * being present.
     */
    private static final String UNIT = "/6499/test/unit";

    /**
     * Ordered log of listener callbacks; failures keep their numeric code, e.g. "failed
     * -2147483642", so tests can compare exact sequences.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private RelativeLayout container;
    private AdmanagerAdapter adapter;

    /**
     * StandInAdServer and AdMixer keep static settings (latency, error code, creative, fill, test
     * ids), so both are reset first or one test's setup would leak into the next.
     */
    @Before
    public void setUp() {
        StandInAdServer.reset();
        AdMixer.setTestDeviceIds(null);
        // setup() takes the Activity through create, start and resume, so its decor view is
        // attached to a window, which FullScreenAd.present requires before it shows anything.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new RelativeLayout(activity);
        activity.setContentView(container);
        adapter = new AdmanagerAdapter();
        // Each callback appends one tag; the two failure callbacks keep the code but drop the
        // message.
        adapter.setListener(new BaseAdAdapter.Listener() {
            public void onAdReceived() { events.add("received"); }
            public void onAdReceiveAdFailed(int code, String message) { events.add("failed " + code); }
            public void onAdClick() { events.add("click"); }
            public void onInterstitialAdShown() { events.add("shown"); }
            public void onInterstitialAdClosed() { events.add("closed"); }
            public void onNativeAdShown() { events.add("native shown"); }
            public void onShowFailed(int code, String message) { events.add("show failed " + code); }
            public void onEarnedReward() { events.add("reward"); }
        });
    }

    /**
     * Builds a one-entry config whose AdNetworkInfo carries the params, 0 and the given height;
     * native_custom_format_id is added only when non-null, which the custom-format tests rely on.
     * Calling it again re-initialises the same adapter, which initAdapterTearsDownAnEarlierRound
     * shows clears any earlier view.
     */
    private void init(String customFormatId, int height, AdInfo adInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("adunit_code", UNIT);
        if (customFormatId != null) params.put("native_custom_format_id", customFormatId);
        adapter.initAdapter(activity, new ArrayList<>(Collections.singletonList(new AdNetworkInfo(params, 0, height))), adInfo);
    }

    /**
     * Runs only the main-looper tasks due now without moving the clock; delayed work, such as a
     * 20000 ms latency or the load timeout, needs idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The binder travels inside AdInfo, the load must be accepted synchronously, and idling lets
     * the answer arrive before getView is read.
     */
    private View loadNative(String customFormatId, NativeAdViewBinder.Builder binder) {
        init(customFormatId, 0, new AdInfo(0, null, binder.build()));
        assertTrue(adapter.loadNativeAd(activity, container));
        idle();
        return adapter.getView();
    }

    /**
     * getView gives the AdManagerAdView itself, or a wrapper ViewGroup holding it as first child
     * when a target rect forces scaling; a null view from a failed load is passed through uncast,
     * so callers can check events alone.
     */
    private AdManagerAdView loadBanner(int height, Rect targetRect) {
        init(null, height, new AdInfo(0, targetRect, null));
        assertTrue(adapter.loadAd(activity, container));
        idle();
        View view = adapter.getView();
        return (AdManagerAdView) (view == null || view instanceof AdManagerAdView ? view : ((ViewGroup) view).getChildAt(0));
    }

    // ── Jobs ──────────────────────────────────────────────────────────────

    @Test
    public void setUpDescribesTheAdapterAndChecksItsConfig() {
        // Fixed metadata the host reads; the 10000 ms default timeout is the one
        // loadTimesOutWithoutAnAnswerAndAnAnswerCancelsIt waits out.
        assertEquals("GoogleAdManager", adapter.getAdapterName());
        assertEquals("2.1.0", adapter.getAdapterVersion());
        assertEquals(Collections.singletonList("adunit_code"), adapter.getRequiredKeys());
        assertEquals(10000L, adapter.getDefaultTimeoutMs());

        // A null config is reported through the listener instead of throwing, with the host code
        // that loadErrorsMapToHostCodes pairs with internal errors.
        adapter.initAdapter(activity, null, null);
        assertEquals(Collections.singletonList("failed -2147483642"), events);

        events.clear();
        // Without adunit_code init itself logs nothing, but each of the four loads returns false
        // and reports one failure, giving four identical events.
        adapter.initAdapter(activity, new ArrayList<>(Collections.singletonList(
                new AdNetworkInfo(new HashMap<>(), 0, 0))), null);
        assertFalse(adapter.loadAd(activity, container));
        assertFalse(adapter.loadInterstitialAd(activity, container));
        assertFalse(adapter.loadRewardInterstitialAd(activity, container));
        assertFalse(adapter.loadNativeAd(activity, container));
        assertEquals(Collections.nCopies(4, "failed -2147483642"), events);
    }

    @Test
    public void initAdapterTearsDownAnEarlierRound() {
        // Height 250 with a 150x200 rect produces the scaling wrapper as the container's only
        // child; re-initialising must remove it and forget the view.
        loadBanner(250, new Rect(0, 0, 150, 200));
        assertEquals(1, container.getChildCount());
        init(null, 0, null);
        assertNull(adapter.getView());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void privacyWritesCoppaAndTestDevicesThenRestores() {
        // The first null-consent call comes before any override, so the later restore has the
        // untouched configuration to return to.
        adapter.applyPrivacy(new PrivacyConsent(null));
        AdMixer.setTestDeviceIds(Collections.singletonList("device-1"));
        // Consent 1 writes tag 1 into MobileAds' global RequestConfiguration and copies AdMixer's
        // test device ids into it as well.
        adapter.applyPrivacy(new PrivacyConsent(1));
        assertEquals(1, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals(Collections.singletonList("device-1"), MobileAds.getRequestConfiguration().getTestDeviceIds());

        // Null consent puts back the tag held before the override, here -1.
        adapter.applyPrivacy(new PrivacyConsent(null));
        assertEquals(-1, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
    }

    @Test
    public void bannerLoadsShowsAndReportsClicks() {
        // With no height and no rect the banner goes straight into the container without a
        // wrapper, and both received and shown are reported.
        AdManagerAdView adView = loadBanner(0, null);
        assertSame(adView, adapter.getView());
        assertSame(container, adView.getParent());
        assertEquals(Arrays.asList("received", "shown"), events);

        // A click on the creative logs click, and once the looper idles the adapter also reports
        // closed.
        adView.getChildAt(0).performClick();
        idle();
        assertEquals(Arrays.asList("received", "shown", "click", "closed"), events);
        // Pause and resume are passed on to the ad view's paused state.
        adapter.onPause();
        assertTrue(adView.isPaused());
        adapter.onResume();
        assertFalse(adView.isPaused());
        assertNotNull(adapter.getAdTrace());
    }

    @Test
    public void interstitialShowsOnceAndCloses() {
        init(null, 0, null);
        // Full-screen loads need an Activity; show puts FullScreenAd's overlay on the decor view,
        // and clicking it then idling runs the posted dismissal, giving click then closed. The
        // second show returns false.
        assertTrue(adapter.loadInterstitialAd(activity, container));
        idle();
        assertTrue(adapter.show(activity));
        activity.getWindow().getDecorView().findViewWithTag(FullScreenAd.OVERLAY_TAG).performClick();
        idle();
        assertEquals(Arrays.asList("received", "shown", "click", "closed"), events);
        assertFalse(adapter.show(activity));
    }

    @Test
    public void rewardedShowsEarnsAndCloses() {
        init(null, 0, null);
        // No click is needed here: the reward comes between shown and closed, and idling runs the
        // dismissal.
        assertTrue(adapter.loadRewardInterstitialAd(activity, container));
        idle();
        assertTrue(adapter.show(activity));
        idle();
        assertEquals(Arrays.asList("received", "shown", "reward", "closed"), events);
        assertFalse(adapter.show(activity));
    }

    @Test
    public void nativeBindsTheAdIntoTheAppLayout() {
        // titleId receives the headline, the view at mainViewId is replaced by a MediaView keeping
        // that id, and addGAMAdAttribute(true) adds a TextView tagged admixer_gam_ad_attribution
        // reading Ad.
        View view = loadNative(null, new NativeAdViewBinder.Builder(android.R.layout.activity_list_item)
                .titleId(android.R.id.text1).mainViewId(android.R.id.icon).addGAMAdAttribute(true));
        assertTrue(view instanceof NativeAdView);
        assertEquals("Stand-in headline", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(view.findViewById(android.R.id.icon) instanceof MediaView);
        assertEquals("Ad", ((TextView) view.findViewWithTag("admixer_gam_ad_attribution")).getText().toString());

        // Clicking the bound title reports one click after received and native shown.
        container.addView(view);
        view.findViewById(android.R.id.text1).performClick();
        assertEquals(Arrays.asList("received", "native shown", "click"), events);
    }

    @Test
    public void customFormatBindsByAssetNameAndRecordsOneImpression() {
        // With a custom format id registered and the server filling that format, assets are bound
        // by name into the same layout ids.
        View view = loadNative("10063170", new NativeAdViewBinder.Builder(android.R.layout.activity_list_item)
                .titleId(android.R.id.text1).mainViewId(android.R.id.icon));
        assertEquals("Stand-in headline", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());

        // Attaching, detaching and reattaching must still record exactly one impression on
        // StandInAdServer.
        container.addView(view);
        container.removeView(view);
        container.addView(view);
        // A click on the root view reaches the server as a click on the CallToAction asset.
        view.performClick();
        assertEquals(1, StandInAdServer.impressions());
        assertEquals(Collections.singletonList("CallToAction"), StandInAdServer.clickedAssets());
        assertEquals(Arrays.asList("received", "native shown", "click"), events);

        // Once the server stops filling the custom format, the same registration yields a regular
        // NativeAd, as AdLoader.loadAd chooses.
        StandInAdServer.setCustomFormatFill(false);
        assertTrue(adapter.loadNativeAd(activity, container));
        idle();
        assertTrue(adapter.getView() instanceof NativeAdView);
    }

    @Test
    public void loadTimesOutWithoutAnAnswerAndAnAnswerCancelsIt() {
        // A 20000 ms latency outlasts the 10000 ms default timeout, so after 10000 ms the load
        // fails with the host code also mapped from network errors.
        StandInAdServer.setLatencyMs(20000);
        init(null, 0, null);
        adapter.loadAd(activity, container);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(Collections.singletonList("failed -2147483637"), events);

        events.clear();
        StandInAdServer.setLatencyMs(0);
        // With an immediate answer, advancing 10000 ms adds no failure, so the arriving answer
        // must have cancelled the timeout.
        loadBanner(0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(Arrays.asList("received", "shown"), events);
    }

    @Test
    public void closeReleasesViewsAndDropsLateAds() {
        loadBanner(0, null);
        // closeAdapter must drop the banner view.
        adapter.closeAdapter();
        assertNull(adapter.getView());

        events.clear();
        // onDestroy comes right after the native load but before idling delivers the answer, so
        // the late ad must leave no view and no event.
        init(null, 0, new AdInfo(0, null, new NativeAdViewBinder.Builder(android.R.layout.simple_list_item_1).build()));
        adapter.loadNativeAd(activity, container);
        adapter.onDestroy();
        idle();
        assertNull(adapter.getView());
        assertEquals(Collections.emptyList(), events);
    }

    // ── Rules ─────────────────────────────────────────────────────────────

    @Test
    public void coppaOverridesRestoreTheFirstValueUnlessAnotherWriterChangedIt() {
        // The baseline is taken before any override; another writer then adds test ids to
        // MobileAds, and the overrides 1 then 0 must keep those ids while writing only the tag.
        adapter.applyPrivacy(new PrivacyConsent(null));
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(Collections.singletonList("set-elsewhere")).build());
        adapter.applyPrivacy(new PrivacyConsent(1));
        adapter.applyPrivacy(new PrivacyConsent(0));
        assertEquals(0, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals(Collections.singletonList("set-elsewhere"), MobileAds.getRequestConfiguration().getTestDeviceIds());
        // Restoring returns to the baseline -1, not to the intermediate override 1.
        adapter.applyPrivacy(new PrivacyConsent(null));
        assertEquals(-1, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());

        // If another writer changes the tag during an override, null consent keeps that writer's 0
        // instead of restoring the baseline.
        adapter.applyPrivacy(new PrivacyConsent(1));
        MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
                .setTagForChildDirectedTreatment(0).build());
        adapter.applyPrivacy(new PrivacyConsent(null));
        assertEquals(0, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
    }

    @Test
    public void loadErrorsMapToHostCodes() {
        // Pairs each SDK load error code with the host code the adapter must report; 9, which has
        // no constant, gets the same host code as internal errors.
        int[][] mapping = { { AdRequest.ERROR_CODE_INVALID_REQUEST, -2147483638 },
                { AdRequest.ERROR_CODE_NETWORK_ERROR, -2147483637 }, { AdRequest.ERROR_CODE_NO_FILL, -2147483640 },
                { AdRequest.ERROR_CODE_INTERNAL_ERROR, -2147483642 }, { 9, -2147483642 } };
        for (int[] pair : mapping) {
            events.clear();
            StandInAdServer.setErrorCode(pair[0]);
            loadBanner(0, null);
            assertEquals(Collections.singletonList("failed " + pair[1]), events);
        }
        events.clear();
        StandInAdServer.setErrorCode(null);
        // An answer with no error but flagged as an empty banner is reported with the no-fill host
        // code.
        StandInAdServer.setEmptyBanner(true);
        loadBanner(0, null);
        assertEquals(Collections.singletonList("failed -2147483640"), events);
    }

    @Test
    public void bannerSizeFollowsTheHeightAndScalesIntoTheTargetRect() {
        // Height 480 gives a creative of 320 by 480 dp, converted with dpToPx.
        View creative = loadBanner(480, null).getChildAt(0);
        assertEquals(BaseAdAdapter.dpToPx(activity, 320), creative.getLayoutParams().width);
        assertEquals(BaseAdAdapter.dpToPx(activity, 480), creative.getLayoutParams().height);

        float density = activity.getResources().getDisplayMetrics().density;
        // Height 90 gives a banner as wide as the screen; a tolerance of one density step absorbs
        // rounding between dp and pixels.
        creative = loadBanner(90, null).getChildAt(0);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, creative.getLayoutParams().width, density);

        // Height 250 gives a 300x250 dp creative, fitted into the rect by the smaller ratio. At
        // density 1: min(150/300, 200/250) = 0.5, so the wrapper is 125 px tall and the ad view
        // keeps its 300 px width with scaleX 0.5.
        AdManagerAdView adView = loadBanner(250, new Rect(0, 0, 150, 200));
        View wrapper = adapter.getView();
        float scale = Math.min(150f / BaseAdAdapter.dpToPx(activity, 300), 200f / BaseAdAdapter.dpToPx(activity, 250));
        assertSame(wrapper, adView.getParent());
        assertEquals((int) (BaseAdAdapter.dpToPx(activity, 250) * scale), wrapper.getLayoutParams().height);
        assertEquals(scale, adView.getScaleX(), 0.001f);
        assertEquals(BaseAdAdapter.dpToPx(activity, 300), adView.getLayoutParams().width);
    }

    @Test
    public void nativeNeedsALayoutHidesMissingAssetsAndPlacesAdChoices() {
        // With no binder in AdInfo the native load is refused at once with the internal-error host
        // code.
        init(null, 0, null);
        assertFalse(adapter.loadNativeAd(activity, container));
        assertEquals(Collections.singletonList("failed -2147483642"), events);

        Map<String, String> headlineOnly = new LinkedHashMap<>();
        headlineOnly.put("Headline", "Only a headline");
        // A headline-only creative: the CTA and advertiser views get GONE, AdChoices takes
        // bottom-left gravity in FrameLayout params, and no attribution view appears because none
        // was asked for.
        StandInAdServer.setCreative(headlineOnly, Collections.emptyList());
        View view = loadNative(null, new NativeAdViewBinder.Builder(android.R.layout.simple_list_item_2)
                .ctaId(android.R.id.text1).advertiserId(android.R.id.text2)
                .adChoicesPosition(AdChoicesPosition.LEFT_BOTTOM));
        assertEquals(View.GONE, view.findViewById(android.R.id.text1).getVisibility());
        assertEquals(View.GONE, view.findViewById(android.R.id.text2).getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.LEFT,
                ((FrameLayout.LayoutParams) view.findViewWithTag(NativeAdView.ADCHOICES_TAG).getLayoutParams()).gravity);
        assertNull(view.findViewWithTag("admixer_gam_ad_attribution"));

        // setCreative lasts until reset, so this second load gets the same headline-only creative,
        // and the description and icon views are hidden too.
        view = loadNative(null, new NativeAdViewBinder.Builder(android.R.layout.activity_list_item)
                .descriptionId(android.R.id.text1).iconImageId(android.R.id.icon));
        assertEquals(View.GONE, view.findViewById(android.R.id.text1).getVisibility());
        assertEquals(View.GONE, view.findViewById(android.R.id.icon).getVisibility());
    }

    @Test
    public void customFormatResolvesAliasesInOrderAndFallsBackForClicks() {
        // The creative lists title before HEADLINE, yet the bound title shows HEADLINE's value, so
        // the adapter's alias order decides, not the creative's order.
        Map<String, String> texts = new LinkedHashMap<>();
        texts.put("title", "From title");
        texts.put("HEADLINE", "From headline");
        StandInAdServer.setCreative(texts, Collections.singletonList("Image"));
        View view = loadNative("10063170", new NativeAdViewBinder.Builder(android.R.layout.activity_list_item)
                .titleId(android.R.id.text1));
        assertEquals("From headline", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
        // This creative has no CallToAction asset, so the click is reported on the Image asset
        // instead.
        view.performClick();
        assertEquals(Collections.singletonList("Image"), StandInAdServer.clickedAssets());
    }

    @Test
    public void fullScreenNeedsAnActivityAndReportsShowFailures() {
        init(null, 0, null);
        // The application context is not an Activity, so the full-screen load is refused with the
        // internal-error host code.
        assertFalse(adapter.loadInterstitialAd(activity.getApplicationContext(), container));
        assertEquals(Collections.singletonList("failed -2147483642"), events);

        events.clear();
        adapter.loadInterstitialAd(activity, container);
        idle();
        // An Activity that is only created has no attached window, so present fails; show still
        // returns true, and the failure arrives as show failed.
        assertTrue(adapter.show(Robolectric.buildActivity(Activity.class).create().get()));
        assertEquals(Arrays.asList("received", "show failed -2147483642"), events);
    }
}
