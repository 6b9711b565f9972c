/*
 * Loads and shows Google Ad Manager banner, interstitial, rewarded and native ads for the
 * BaseAdAdapter mediation layer, and reports each outcome through the base class's fire*
 * callbacks. initAdapter reads the unit id, the optional custom format id, the size and the native
 * binder ids, then starts MobileAds initialization once per process. Each load method schedules a
 * timeout and defers the real request through runWhenAdsReady until initialization has reported;
 * the SDK callbacks cancel that timeout and store the loaded object. Listeners reach the adapter
 * only through a WeakReference. getView returns whichever banner or native view exists, show
 * presents a stored full-screen ad once, and closeAdapter tears everything down. applyPrivacy
 * keeps process-wide COPPA state shared across instances through a static lock and
 * CoppaOverrideTracker.
 */
package com.mitetix.admanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.AdTrace;
import com.mitetix.admixerssp.common.PrivacyConsent;
import com.mitetix.admixerssp.common.nativeads.AdChoicesPosition;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixerssp.common.nativeads.NativeMediaSlotResolver;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;
import com.mitetix.admixerssp.mediation.BaseAdAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Ad Manager (GAM) 媒合 Adapter。
 *
 * <p>由設定參數 <code>adunit_code</code>（必填）與 <code>native_custom_format_id</code>（選填）取得 unit 資訊，
 * 負責 banner / interstitial / reward / native（含 {@link NativeCustomFormatAd}）的載入與呈現。
 */
@Keep
public class AdmanagerAdapter extends BaseAdAdapter {

    private static final String TAG = "AdmanagerAdapter";
    /** 預設載入逾時（ms）。 */
    private static final long LOAD_TIMEOUT_MS = 10000L;
    /** {@link #applyPrivacy} 共用鎖。 */
    private static final Object PRIVACY_LOCK = new Object();
    /**
     * COPPA 覆寫狀態追蹤器：記錄覆寫前的原值與最後寫入值，
     * 釋放時僅在系統當前值仍為本 adapter 寫入值時才寫回原值。
     */
    private static final CoppaOverrideTracker<Integer> COPPA_OVERRIDE_TRACKER = new CoppaOverrideTracker<>();

    // ── 全域狀態 ────────────────────────────────────────────────────────
    private WeakReference<Activity> activityRef;
    /**
     * Main-looper handler used only for the load timeout, so the timeout task runs on the UI
     * thread whichever thread started the load.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by scheduleLoadTimeout and cleared by cancelLoadTimeout; removeCallbacks needs this
     * exact instance to drop the pending task.
     */
    @Nullable
    private Runnable loadTimeoutRunnable = null;

    /** 首次呼叫 {@link #ensureMobileAdsInitialized} 即設為 true，確保 initialize 只排程一次。 */
    private static volatile boolean sMobileAdsInitialized = false;
    /** {@code MobileAds.initialize(...)} 回報完成後設為 true；之後 load 直接執行。 */
    private static volatile boolean sMobileAdsReady = false;

    // ── 版面／格式識別 ──────────────────────────────────────────────────
    private String adunitId;
    /**
     * Optional. When it is non-blank after trimming, loadNativeAd also registers a custom-format
     * handler for it.
     */
    private String nativeCustomFormatId;
    // ── 格式 View ───────────────────────────────────────────────────────
    private AdManagerAdView adView;
    /**
     * Created only when the banner is scaled into a targetRect. It then becomes the container's
     * child and is the first thing getView returns.
     */
    private FrameLayout bannerWrapper;
    /**
     * Set by the load callbacks and cleared by show. Each loaded full-screen ad is therefore
     * presented at most once.
     */
    private AdManagerInterstitialAd interstitial;
    private RewardedAd rewardedAd;
    /**
     * Kept so that a newer native load or closeAdapter can drop it; those paths only release the
     * reference and do not cancel a request still in flight.
     */
    private AdLoader adLoader;
    /**
     * At most one of the regular native result and the custom-format result is kept. Each callback
     * destroys the other kind before it stores its own.
     */
    private NativeAd gamNativeAd;
    private NativeAdView gamNativeAdView;
    private NativeCustomFormatAd gamCustomFormatAd; // 自訂格式廣告引用

    // ── Banner Size ─────────────────────────────────────────────────────
    private int width = 0;
    /**
     * Taken from the current network info, with zero meaning unset. loadAd prefers this height
     * over getHeight(): 250 and 480 select fixed sizes, and any other value selects an adaptive
     * banner.
     */
    private int height = 0;

    // ── Native 版面 Id ──────────────────────────────────────────────────
    private int mNativeLayout;
    /**
     * Resource ids from NativeAdViewBinder, with zero meaning the slot is not declared. Binding
     * skips an undeclared slot, and a zero mNativeLayout makes native loads fail early.
     */
    private int mIcon;
    private int mTitle;
    private int mAdvertiser;
    private int mDesc;
    private int mMainImage;
    private int mBtnCta;
    /**
     * When true, an "Ad" text badge is laid over both regular and custom-format native views.
     */
    private boolean addGAMAdAttribute = false;
    // AdChoices 位置；DEFAULT 對應 GMS 右上。
    private AdChoicesPosition mAdChoicesPosition = AdChoicesPosition.DEFAULT;

    // ════════════════════════════════════════════════════════════════════
    //  靜態共用 Helper
    // ════════════════════════════════════════════════════════════════════

    /** 首次呼叫時於主執行緒初始化 MobileAds；已呼叫過則 no-op。 */
    private static void ensureMobileAdsInitialized(@NonNull Context context) {
        // The flag is set before initialize is run or posted, so later calls return here even
        // while initialization is still in progress. Readiness is tracked separately by
        // sMobileAdsReady.
        if (sMobileAdsInitialized) return;
        sMobileAdsInitialized = true;
        // The application context is used so the process-wide SDK initialization does not keep the
        // caller's Activity.
        Context app = context.getApplicationContext();
        Runnable doInit = () -> MobileAds.initialize(app, status -> {
            sMobileAdsReady = true;
            AdMixerLog.d(TAG, "MobileAds initialized: %s", status);
        });
        // Initialization runs on the main thread: directly when the caller is already on it,
        // otherwise posted to a new main-looper handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doInit.run();
        } else {
            new Handler(Looper.getMainLooper()).post(doInit);
        }
    }

    /**
     * 將 banner AdView 內含的 {@link MutableContextWrapper} 的 base context 換成 application context，
     * 避免持有 Activity。
     */
    private static void releaseBannerContext(@Nullable AdManagerAdView view) {
        if (view == null) return;
        Context ctx = view.getContext();
        // Only views created over a MutableContextWrapper, as loadAd creates them, are rebased.
        // Views with any other context are left as they are.
        if (ctx instanceof MutableContextWrapper) {
            ((MutableContextWrapper) ctx).setBaseContext(ctx.getApplicationContext());
        }
    }

    /** destroy NativeAdView（若有），同時 null 化引用。 */
    private void destroyNativeAdView() {
        if (gamNativeAdView == null) return;
        // Destroy errors are swallowed, so teardown always continues and the reference is always
        // cleared.
        try { gamNativeAdView.destroy(); } catch (Throwable ignore) { }
        gamNativeAdView = null;
    }

    // ════════════════════════════════════════════════════════════════════
    //  定義
    // ════════════════════════════════════════════════════════════════════

    @Override
    public long getDefaultTimeoutMs() {
        return LOAD_TIMEOUT_MS;
    }

    @NonNull
    @Override
    public String getAdapterName() {
        return "GoogleAdManager";
    }

    @NonNull
    @Override
    public String getAdapterVersion() {
        return BuildConfig.ADAPTER_VERSION;
    }

    /**
     * 必填參數：<b>僅 {@code adunit_code}</b>（Google Ad Manager unit id）。
     */
    @NonNull
    @Override
    public List<String> getRequiredKeys() {
        // A fresh list is built on each call. native_custom_format_id is read in initAdapter but
        // is not listed as required.
        ArrayList<String> requiredKeys = new ArrayList<>();
        requiredKeys.add("adunit_code");
        return requiredKeys;
    }

    // ════════════════════════════════════════════════════════════════════
    //  初始化
    // ════════════════════════════════════════════════════════════════════

    @Override
    public void initAdapter(@NonNull Context context,
                            @Nullable ArrayList<AdNetworkInfo> adConfig,
                            @Nullable AdInfo pAdInfo) {
        super.initAdapter(context, adConfig, pAdInfo);
        // Only an Activity context is remembered, and only weakly, so this field never keeps it
        // alive.
        if (context instanceof Activity) {
            activityRef = new WeakReference<>((Activity) context);
        }
        // A null config fails at once, before any earlier views are released and before MobileAds
        // initialization starts.
        if (adConfig == null) {
            fireOnAdReceiveAdFailed(-2147483642, "Admanager: adConfig is null");
            return;
        }

        // 重置殘留 view
        if (adView != null) {
            // Re-initialization releases a banner left from an earlier round. The view is hidden,
            // emptied and destroyed, then its context is rebased so the old Activity is not
            // retained.
            adView.setVisibility(View.GONE);
            adView.removeAllViews();
            adView.destroy();
            releaseBannerContext(adView);
            adView = null;
        }
        if (bannerWrapper != null) {
            // Only the wrapper is detached from its parent here, because the AdView inside it was
            // already destroyed above.
            if (bannerWrapper.getParent() instanceof ViewGroup) {
                ((ViewGroup) bannerWrapper.getParent()).removeView(bannerWrapper);
            }
            bannerWrapper = null;
        }
        if (gamNativeAd != null) {
            gamNativeAd.destroy();
            gamNativeAd = null;
        }
        destroyNativeAdView();
        if (gamCustomFormatAd != null) {
            gamCustomFormatAd.destroy();
            gamCustomFormatAd = null;
        }
        // Clearing the custom-format view keeps getView from returning a view bound to the ad
        // destroyed just above.
        gamCustomFormatView = null;

        // getParsedKey may yield null. Every load method checks adunitId and fails when it is
        // null.
        adunitId = getParsedKey("adunit_code");
        nativeCustomFormatId = getParsedKey("native_custom_format_id");

        AdNetworkInfo currentAdNetworkInfo = getCurrentNetworkInfo();
        // Without current network info, width and height keep their previous values, which are
        // zero on the first init.
        if (currentAdNetworkInfo != null) {
            width = currentAdNetworkInfo.getWidth();
            height = currentAdNetworkInfo.getHeight();
        }

        AdMixerLog.d(TAG, "Admanager Config resolved: adUnit=[%s], size=%dx%d",
                adunitId, width, height);

        // 解析原聲版面參數
        if (pAdInfo != null) {
            // Binder read errors are logged, and ids already read stay in place. A native load
            // still fails when mNativeLayout remains zero.
            try {
                if (pAdInfo.getAdViewBinder() != null) {
                    NativeAdViewBinder binder = pAdInfo.getAdViewBinder();
                    mNativeLayout = binder.getLayoutId();
                    mIcon = binder.getIconImageId();
                    mTitle = binder.getTitleId();
                    mAdvertiser = binder.getAdvertiserId();
                    mDesc = binder.getDescriptionId();
                    mMainImage = binder.getMainViewId();
                    mBtnCta = binder.getCtaId();
                    addGAMAdAttribute = binder.addGAMAdAttribute();
                    mAdChoicesPosition = binder.getAdChoicesPosition();
                }
            } catch (Exception e) {
                AdMixerLog.w(TAG, e);
            }
        }

        // Initialization starts last, so the null-config return above skips it. preInit starts it
        // without touching any adapter state.
        ensureMobileAdsInitialized(context);
    }

    @Override
    public void preInit(@NonNull Context context, @Nullable ArrayList<AdNetworkInfo> adConfig) {
        ensureMobileAdsInitialized(context);
    }

    /**
     * 將<b>全域測試裝置 + COPPA</b>寫入 GMS {@link RequestConfiguration}：
     * <ul>
     *   <li>沿用既有 config 建立 Builder，最後只呼叫一次 {@code setRequestConfiguration}；</li>
     *   <li>{@code getRequestConfiguration()} 為 null 時退回空 Builder。</li>
     * </ul>
     */
    @Override
    public void applyPrivacy(@NonNull PrivacyConsent privacy) {
        // Every error, including one from AdMixer.getTestDeviceIds, is logged and swallowed, so
        // privacy setup never throws to the caller.
        try {
            List<String> testIds = AdMixer.getTestDeviceIds();
            // The lock is static because RequestConfiguration and the tracker are process-wide.
            // Reading, planning, writing and committing therefore happen as one unit across all
            // adapter instances.
            synchronized (PRIVACY_LOCK) {
                // COPPA work is needed when this consent carries a COPPA value or an earlier
                // override may still need releasing. With neither of these and no test ids,
                // nothing is written.
                boolean needsCoppa = privacy.hasCoppa() || COPPA_OVERRIDE_TRACKER.hasOverride();
                if (!needsCoppa && testIds.isEmpty()) return;
                RequestConfiguration current = MobileAds.getRequestConfiguration();
                // 無既有設定時以 -1 代表未指定
                int rawCoppa = current != null ? current.getTagForChildDirectedTreatment()
                        : RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
                // A consent with COPPA plans a write; one without plans a release. Example:
                // current value A was not written by any adapter and consent gives B, so B is
                // written and A is remembered. A later release that finds B still current writes A
                // back; if someone changed it to C meanwhile, nothing is written and the tracker
                // simply forgets.
                CoppaOverrideTracker.Plan<Integer> coppaPlan = privacy.hasCoppa()
                        ? COPPA_OVERRIDE_TRACKER.planOverride(rawCoppa, privacy.getCoppaChildDirected())
                        : COPPA_OVERRIDE_TRACKER.planRelease(rawCoppa);
                // Even when nothing is written, the plan is committed, so a release that left the
                // system value alone still clears the tracker.
                if (!coppaPlan.shouldWrite && testIds.isEmpty()) {
                    COPPA_OVERRIDE_TRACKER.commit(coppaPlan);
                    return;
                }
                // Building from the existing configuration keeps settings made elsewhere. Only the
                // COPPA tag and the test ids are replaced.
                RequestConfiguration.Builder b = current != null
                        ? current.toBuilder()
                        : new RequestConfiguration.Builder();
                // The null check covers a plan whose stored original is null; the COPPA tag is
                // then left as it is.
                if (coppaPlan.shouldWrite && coppaPlan.valueToWrite != null) {
                    b.setTagForChildDirectedTreatment(coppaPlan.valueToWrite);
                }
                if (!testIds.isEmpty()) {
                    b.setTestDeviceIds(testIds);
                }
                // Commit comes after the write. If setRequestConfiguration throws, the tracker
                // keeps its old state and the next call plans again from it.
                MobileAds.setRequestConfiguration(b.build());
                COPPA_OVERRIDE_TRACKER.commit(coppaPlan);
            }
        } catch (Throwable t) {
            AdMixerLog.e(TAG, "applyPrivacy failed: %s", t.getMessage());
        }
    }

    @Override
    public void closeAdapter() {
        // The timeout is cancelled right after the base close, so a late timeout cannot report a
        // failure for a closed adapter.
        super.closeAdapter();
        // 移除已排定的 loadTimeoutRunnable
        cancelLoadTimeout();

        if (adView != null) {
            // 先移除 listener，避免 destroy 後仍收到 callback
            adView.setAdListener(null);
            adView.destroy();
            releaseBannerContext(adView); // 釋放 MutableContextWrapper 持有的 Activity
            adView = null;
        }
        if (bannerWrapper != null) {
            if (bannerWrapper.getParent() instanceof ViewGroup) {
                ((ViewGroup) bannerWrapper.getParent()).removeView(bannerWrapper);
            }
            bannerWrapper = null;
        }

        if (interstitial != null) {
            // Full-screen callbacks are detached so that an ad still on screen cannot report into
            // this adapter. These ad objects get no destroy call here.
            interstitial.setFullScreenContentCallback(null);
            interstitial = null;
        }
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(null);
            rewardedAd = null;
        }
        if (adLoader != null) {
            // 僅 null 化引用；載入中的請求交由 GMS 自行結束
            if (adLoader.isLoading()) {
                AdMixerLog.d(TAG, "AdLoader destroyed while still loading — GMS SDK will finalize internally.");
            }
            adLoader = null;
        }
        if (gamNativeAd != null) {
            gamNativeAd.destroy();
            gamNativeAd = null;
        }
        destroyNativeAdView();
        if (gamCustomFormatAd != null) {
            gamCustomFormatAd.destroy();
            gamCustomFormatAd = null;
        }
        gamCustomFormatView = null;
        // activityRef is cleared and dropped last. initAdapter sets it again when it is given an
        // Activity.
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
    }

    @Override
    public void onResume() {
        // Only the banner view receives pause and resume. Full-screen and native objects get no
        // lifecycle calls.
        if (adView != null) adView.resume();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
    }

    @Override
    public void onDestroy() {
        // onDestroy performs the full closeAdapter teardown.
        closeAdapter();
    }

    // ════════════════════════════════════════════════════════════════════
    //  共用 Runnable
    // ════════════════════════════════════════════════════════════════════

    /**
     * MobileAds 已初始化完成時直接執行 {@code load}；否則呼叫 {@link MobileAds#initialize}，
     * 於完成 callback 中只執行一次 {@code load}。
     */
    private void runWhenAdsReady(@NonNull Context context, @NonNull Runnable load) {
        // Once any initialize callback has reported readiness, the load runs immediately on the
        // calling thread.
        if (sMobileAdsReady) {
            load.run();
            return;
        }
        // 尚未完成 initialize — 完成後只執行一次
        boolean[] ran = { false };
        // When not yet ready, even after ensureMobileAdsInitialized has started, initialize is
        // called again and the load waits for its completion callback. The one-element array is a
        // flag the lambda can change, so the load runs at most once even if the callback fires
        // more than once.
        Context app = context.getApplicationContext();
        MobileAds.initialize(app, status -> {
            sMobileAdsReady = true;
            if (!ran[0]) { ran[0] = true; load.run(); }
        });
    }

    /**
     * 將 GMS {@link ResponseInfo} / {@link AdapterResponseInfo} 封裝進 AdTrace。
     */
    private void captureAdTrace(@Nullable ResponseInfo info, @Nullable String advertiser) {
        // Tracing must not break loading, so any error while reading ResponseInfo is logged and
        // swallowed.
        try {
            AdTrace.Builder b = newAdTrace(adunitId).advertiser(advertiser);
            if (info != null) {
                b.responseId(info.getResponseId()).adapterClassName(info.getMediationAdapterClassName());
                // Ad source fields are read only from the adapter response that actually served
                // the ad. With no ResponseInfo at all, the trace still carries the unit id and the
                // advertiser.
                AdapterResponseInfo src = info.getLoadedAdapterResponseInfo();
                if (src != null) {
                    b.adSourceName(src.getAdSourceName())
                            .adSourceId(src.getAdSourceId())
                            .adSourceInstanceName(src.getAdSourceInstanceName());
                }
            }
            AdTrace trace = b.build();
            setAdTrace(trace);
            AdMixerLog.d(TAG, "[TRACE] %s", trace);
        } catch (Throwable t) {
            AdMixerLog.w(TAG, "captureAdTrace failed: %s", t.getMessage());
        }
    }

    /**
     * {@link AdSize#getCurrentOrientationAnchoredAdaptiveBannerAdSize} 需傳入 dp 寬；
     * 依 {@code adInfo.targetRect → container.width → screen.width} 依序解析，結果不大於 0 時用 320。
     */
    private int resolveAnchoredAdaptiveWidthDp(@NonNull Context ctx, @NonNull RelativeLayout container) {
        // A density of zero or less falls back to 1, so the px-to-dp division stays finite.
        float density = ctx.getResources().getDisplayMetrics().density;
        if (density <= 0) density = 1f;
        Rect rect = adInfo != null ? adInfo.getTargetRect() : null;
        int widthPx;
        if (rect != null && rect.width() > 0) {
            widthPx = rect.width();
        } else if (container.getWidth() > 0) {
            widthPx = container.getWidth();
        } else {
            widthPx = ctx.getResources().getDisplayMetrics().widthPixels;
        }
        // Example: a 1080 px targetRect at density 2.75 gives (int)(1080 / 2.75) = 392 dp. Any
        // result of zero or less becomes 320.
        int dp = (int)(widthPx / density);
        if (dp <= 0) dp = 320;
        return dp;
    }

    // ════════════════════════════════════════════════════════════════════
    //  NativeAdOptions 建構 Helper
    // ════════════════════════════════════════════════════════════════════

    /** 組出 GMS NativeAd Options（影片預設靜音 + AdChoices 位置）。 */
    @NonNull
    private NativeAdOptions buildNativeAdOptions() {
        // Video starts muted, and the AdChoices corner follows the binder's position as mapped by
        // toGamAdChoicesPlacement.
        return new NativeAdOptions.Builder()
                .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                .setAdChoicesPlacement(toGamAdChoicesPlacement(mAdChoicesPosition))
                .build();
    }

    /**
     * 將 {@link AdChoicesPosition} 對應至 GMS AdChoices placement 常數
     * （0=左上, 1=右上(預設), 2=右下, 3=左下）。
     */
    private static int toGamAdChoicesPlacement(@Nullable AdChoicesPosition pos) {
        // Null and DEFAULT both map to top right. LEFT_TOP, LEFT_BOTTOM and RIGHT_BOTTOM map to
        // the matching GMS constants.
        if (pos == null) return NativeAdOptions.ADCHOICES_TOP_RIGHT;
        switch (pos) {
            case LEFT_TOP:
                return NativeAdOptions.ADCHOICES_TOP_LEFT;
            case LEFT_BOTTOM:
                return NativeAdOptions.ADCHOICES_BOTTOM_LEFT;
            case RIGHT_BOTTOM:
                return NativeAdOptions.ADCHOICES_BOTTOM_RIGHT;
            case DEFAULT:
            default:
                return NativeAdOptions.ADCHOICES_TOP_RIGHT;
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  NativeAd → NativeAdView 綁定 Helper
    // ════════════════════════════════════════════════════════════════════

    /**
     * 將 GMS {@link NativeAd} 素材綁定至 {@link NativeAdView}。
     * 版面由 {@link NativeAdViewBinder} 宣告；未宣告的素材位（{@code 0}）直接跳過。
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView, Context context) {
        // Asset views are registered first and filled afterwards. A declared id that is missing
        // from the inflated layout is skipped instead of failing.
        if (mTitle != 0) {
            View t = adView.findViewById(mTitle);
            if (t != null) adView.setHeadlineView(t);
        }
        if (mAdvertiser != 0) {
            View t = adView.findViewById(mAdvertiser);
            if (t != null) adView.setAdvertiserView(t);
        }
        if (mBtnCta != 0) {
            View t = adView.findViewById(mBtnCta);
            if (t != null) adView.setCallToActionView(t);
        }
        if (mIcon != 0) {
            View t = adView.findViewById(mIcon);
            if (t != null) adView.setIconView(t);
        }
        if (mDesc != 0) {
            View t = adView.findViewById(mDesc);
            if (t != null) adView.setBodyView(t);
        }
        // When no view matches the main-image id, no MediaView is registered and the ad shows
        // without media.
        View mainView = adView.findViewById(mMainImage);
        if (mainView != null) {
            if (mainView instanceof MediaView) {
                MediaView mediaView = (MediaView) mainView;
                adView.setMediaView(mediaView);
                mediaView.setMediaContent(nativeAd.getMediaContent());
            } else {
                // 以新建的 MediaView 取代版面中的主素材佔位
                MediaView mediaView = new MediaView(context);
                NativeMediaSlotResolver.resolveAndPlace(mainView, mediaView);
                adView.setMediaView(mediaView);
                mediaView.setMediaContent(nativeAd.getMediaContent());
            }
        }
        // The headline is set only when the registered view is a TextView. Views of other types
        // stay registered but untouched.
        if (adView.getHeadlineView() instanceof TextView) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        }
        // CTA visibility follows the asset: the view is hidden when the text is null and shown
        // otherwise. Button is tested before TextView, but both branches call the same setText.
        if (adView.getCallToActionView() != null) {
            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.GONE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                if (adView.getCallToActionView() instanceof Button) {
                    ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                } else if (adView.getCallToActionView() instanceof TextView) {
                    ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                }
            }
        }
        // Icon, advertiser and body views are hidden when their asset is missing or empty, so no
        // placeholder content from the layout remains visible.
        if (adView.getIconView() instanceof ImageView) {
            ImageView iconImage = (ImageView) adView.getIconView();
            NativeAd.Image nativeAdIcon = nativeAd.getIcon();
            Drawable drawable = nativeAdIcon != null ? nativeAdIcon.getDrawable() : null;
            if (drawable == null) {
                iconImage.setVisibility(View.GONE);
            } else {
                iconImage.setImageDrawable(drawable);
                iconImage.setVisibility(View.VISIBLE);
            }
        }
        if (adView.getAdvertiserView() instanceof TextView) {
            TextView tv = (TextView) adView.getAdvertiserView();
            String advertiser = nativeAd.getAdvertiser();
            if (advertiser == null || advertiser.isEmpty()) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(advertiser);
                tv.setVisibility(View.VISIBLE);
            }
        }
        if (adView.getBodyView() instanceof TextView) {
            TextView tv = (TextView) adView.getBodyView();
            String body = nativeAd.getBody();
            if (body == null || body.isEmpty()) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(body);
                tv.setVisibility(View.VISIBLE);
            }
        }
        // setNativeAd is called last, after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);
    }

    // ════════════════════════════════════════════════════════════════════
    //  Ad 標籤 Helper — 於原生廣告容器左上角疊加「Ad」文字標籤
    // ════════════════════════════════════════════════════════════════════

    /** Ad 標籤 View tag — 用於避免重複加入。 */
    private static final String AD_ATTRIBUTION_TAG = "admixer_gam_ad_attribution";

    /** 「Ad」標籤文字。 */
    private static final String AD_ATTRIBUTION_TEXT = "Ad";

    /** 「Ad」標籤背景：半透明黑（0x80000000）。 */
    private static final int AD_ATTRIBUTION_BG_COLOR = 0x80000000;

    /** 「Ad」標籤文字尺寸（sp）。 */
    private static final int AD_ATTRIBUTION_TEXT_SIZE_SP = 10;

    /** 「Ad」標籤高度（dp）。 */
    private static final int AD_ATTRIBUTION_HEIGHT_DP = 16;

    /** 「Ad」標籤最小寬度（dp）。 */
    private static final int AD_ATTRIBUTION_MIN_WIDTH_DP = 22;

    /** 「Ad」標籤圓角（dp）。 */
    private static final int AD_ATTRIBUTION_CORNER_RADIUS_DP = 5;

    /** 「Ad」標籤距容器角落的 margin（dp）。 */
    private static final int AD_ATTRIBUTION_OFFSET_DP = 2;

    /**
     * 於 {@code parent} 左上角加入「Ad」文字標籤；已存在時不重複加入。
     *
     * <p>AdChoices icon 由 Google SDK 依 {@link NativeAdOptions.Builder#setAdChoicesPlacement} 顯示，
     * 此處僅附加文字標籤。
     */
    private void attachAdAttributionBadge(@NonNull ViewGroup parent, @NonNull Context context) {
        // The tag lookup adds the badge at most once per parent, so binding again does not stack
        // badges.
        if (parent.findViewWithTag(AD_ATTRIBUTION_TAG) != null) return;

        TextView badge = new TextView(context);
        badge.setTag(AD_ATTRIBUTION_TAG);
        badge.setText(AD_ATTRIBUTION_TEXT);
        badge.setTextColor(android.graphics.Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, AD_ATTRIBUTION_TEXT_SIZE_SP);
        badge.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);

        // Example: at density 3, the 16 dp height becomes 48 px, the 22 dp minimum width 66 px and
        // the 2 dp margin 6 px. Math.round rounds fractional densities to the nearest pixel.
        float density = context.getResources().getDisplayMetrics().density;
        int heightPx = Math.round(AD_ATTRIBUTION_HEIGHT_DP * density);
        int minWidthPx = Math.round(AD_ATTRIBUTION_MIN_WIDTH_DP * density);
        int offsetPx = Math.round(AD_ATTRIBUTION_OFFSET_DP * density);
        badge.setMinWidth(minWidthPx);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AD_ATTRIBUTION_BG_COLOR);
        bg.setCornerRadius(AD_ATTRIBUTION_CORNER_RADIUS_DP * density);
        badge.setBackground(bg);

        // 依父容器類型決定 LayoutParams（FrameLayout / RelativeLayout / 其他一律 generic）
        ViewGroup.LayoutParams lp;
        // FrameLayout and RelativeLayout parents get top-start placement with the margin. Any
        // other parent gets plain params, so the badge position there depends on that parent's own
        // layout rules.
        if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, heightPx, Gravity.START | Gravity.TOP);
            flp.setMargins(offsetPx, offsetPx, 0, 0);
            lp = flp;
        } else if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, heightPx);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_START);
            rlp.setMargins(offsetPx, offsetPx, 0, 0);
            lp = rlp;
        } else {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, heightPx);
        }
        badge.setLayoutParams(lp);
        // The badge is added after the content, so in a FrameLayout or RelativeLayout it draws on
        // top of the inflated layout.
        parent.addView(badge);
    }

    // ════════════════════════════════════════════════════════════════════
    //  NativeCustomFormatAd 綁定
    // ════════════════════════════════════════════════════════════════════

    /**
     * 以 {@link NativeCustomFormatAd} 為來源填充原聲版面。
     * 文字以 {@link NativeCustomFormatAd#getText}、影像以 {@link NativeCustomFormatAd#getImage} 取值；
     * asset 名稱依常見別名清單（不分大小寫）自 {@code getAvailableAssetNames()} 中搜尋。
     */
    private void bindCustomFormatAd(@NonNull NativeCustomFormatAd customAd, @NonNull Context context) {
        // Without a layout, the ad is destroyed and a failure is reported before any earlier
        // native state is touched.
        if (mNativeLayout == 0) {
            // 沒有版面無法建構 View
            fireOnAdReceiveAdFailed(-2147483642,
                    "Admanager custom-format: native layout missing.");
            customAd.destroy();
            return;
        }
        // Switching to a custom-format result drops any regular native ad and its view.
        if (gamNativeAd != null) {
            gamNativeAd.destroy();
            gamNativeAd = null;
        }
        destroyNativeAdView(); // 清除 regular NativeAdView 殘留
        // If the same instance is delivered again, it is kept rather than destroyed before reuse.
        if (gamCustomFormatAd != null && gamCustomFormatAd != customAd) {
            gamCustomFormatAd.destroy();
        }
        this.gamCustomFormatAd = customAd;

        // The asset list is copied, and a null list becomes empty. With an empty list every alias
        // lookup fails and no asset is bound.
        List<String> assetNames = customAd.getAvailableAssetNames() == null
                ? Collections.<String>emptyList()
                : new ArrayList<>(customAd.getAvailableAssetNames());
        AdMixerLog.d(TAG, "Admanager custom-format assets=%s (formatId=%s)",
                assetNames, nativeCustomFormatId);

        // The inflated layout sits inside a new RelativeLayout. The badge, the container click and
        // the impression listener all attach to that container.
        RelativeLayout container = new RelativeLayout(context);
        container.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflating against the container with attachToRoot false lets the layout's own layout_*
        // attributes resolve as RelativeLayout params before the explicit addView.
        View rootView = LayoutInflater.from(context).inflate(mNativeLayout, container, false);
        container.addView(rootView);
        if (addGAMAdAttribute) {
            attachAdAttributionBadge(container, context);
        }

        // Each slot takes the first alias, in list order, that matches an available asset name
        // while ignoring case. Example: assets [title, Image] give titleName "title" through the
        // alias Title and mainName "Image". advertiserName stays null and that slot is skipped.
        final String titleName = resolveAsset(assetNames, ASSET_TITLE);
        final String bodyName = resolveAsset(assetNames, ASSET_BODY);
        final String ctaName = resolveAsset(assetNames, ASSET_CTA);
        final String iconName = resolveAsset(assetNames, ASSET_ICON);
        final String mainName = resolveAsset(assetNames, ASSET_MAIN);
        final String advertiserName = resolveAsset(assetNames, ASSET_ADVERTISER);

        // Binding writes only when the view id is declared and an asset name was found. Otherwise
        // the layout's default content and visibility stay.
        bindCustomText(rootView, mTitle,          customAd, titleName);
        bindCustomText(rootView, mDesc,           customAd, bodyName);
        bindCustomText(rootView, mBtnCta,         customAd, ctaName);
        bindCustomText(rootView, mAdvertiser,      customAd, advertiserName);
        bindCustomImage(rootView, mIcon,     customAd, iconName);
        bindCustomImage(rootView, mMainImage, customAd, mainName);

        // 容器點擊回報的 asset：CTA → 主圖 → 標題
        String rootClickAsset = null;
        // Example: with no CTA asset but a MainImage asset, container clicks report the main
        // image. When none of the three is found, rootClickAsset stays null and no container
        // listener is set.
        if (ctaName != null) rootClickAsset = ctaName;
        else if (mainName != null) rootClickAsset = mainName;
        else if (titleName != null) rootClickAsset = titleName;

        // The CTA and main-image views report their own asset when one exists, and the fallback
        // otherwise. attachCustomClick skips a missing view.
        attachCustomClick(rootView.findViewById(mBtnCta),   customAd, ctaName != null ? ctaName : rootClickAsset);
        attachCustomClick(rootView.findViewById(mMainImage), customAd, mainName != null ? mainName : rootClickAsset);
        // Child views with their own listener consume their taps, so a tap on the CTA or main
        // image is reported once and not again through the container.
        attachCustomClick(container,                         customAd, rootClickAsset);

        // 首次 attach 到 window 時記錄 impression（只一次）
        final boolean[] recorded = new boolean[] { false };
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(@NonNull View v) {
                // The shown callback is tied to the first window attachment, not to actual
                // on-screen visibility. Detaching and attaching again does not count a second
                // time.
                if (!recorded[0]) { recorded[0] = true; customAd.recordImpression(); fireOnNativeAdShown(); }
            }
            @Override public void onViewDetachedFromWindow(@NonNull View v) { }
        });

        // 以獨立 reference 儲存自訂格式版面，供 {@link #getView()} 回傳
        this.gamCustomFormatView = container;
        // Success is reported directly rather than through handleAdLoaded, so hasAd is not set for
        // custom-format results. The view is already stored, so getView returns it from inside the
        // callback.
        fireOnAdReceived();
    }

    // ── 素材別名解析 ───────────────────────────────────────────────────
    @Nullable
    private static String resolveAsset(@NonNull List<String> assets, @NonNull String[] aliases) {
        // The outer loop runs over aliases, so alias order takes priority over the order of the
        // asset names.
        for (String name : aliases) {
            for (String asset : assets) {
                if (asset == null) continue;
                if (asset.equalsIgnoreCase(name)) return asset;
            }
        }
        return null;
    }

    /**
     * Alias lists for custom-format asset names, with priority running from first to last inside
     * each list.
     */
    private static final String[] ASSET_TITLE      = { "Headline", "Title" };
    private static final String[] ASSET_BODY       = { "Body", "Description", "Desc", "Caption" };
    private static final String[] ASSET_CTA        = { "CallToAction", "Cta", "Action" };
    private static final String[] ASSET_ICON       = { "Icon", "Logo" };
    private static final String[] ASSET_MAIN       = { "MainImage", "Image", "Main", "Cover" };
    private static final String[] ASSET_ADVERTISER = { "Advertiser", "Sponsored" };

    private void bindCustomText(@NonNull View root, int viewId,
                                @NonNull NativeCustomFormatAd customAd, @Nullable String asset) {
        // The TextView is filled and shown only for non-empty text. A missing or differently typed
        // view is left as inflated.
        if (viewId == 0 || asset == null) return;
        View child = root.findViewById(viewId);
        CharSequence text = customAd.getText(asset);
        if (child instanceof TextView && text != null && text.length() > 0) {
            ((TextView) child).setText(text);
            child.setVisibility(View.VISIBLE);
        }
    }

    private void bindCustomImage(@NonNull View root, int viewId,
                                 @NonNull NativeCustomFormatAd customAd, @Nullable String asset) {
        if (viewId == 0 || asset == null) return;
        View child = root.findViewById(viewId);
        NativeAd.Image img = customAd.getImage(asset);
        // The ImageView is filled and shown only when the image has a drawable.
        if (child instanceof ImageView && img != null && img.getDrawable() != null) {
            ((ImageView) child).setImageDrawable(img.getDrawable());
            child.setVisibility(View.VISIBLE);
        }
    }

    private void attachCustomClick(@Nullable View child,
                                   @NonNull NativeCustomFormatAd customAd,
                                   @Nullable String asset) {
        if (child == null || asset == null) return;
        // Each click is first reported to the SDK through performClick with the asset name, then
        // to the mediation listener.
        child.setOnClickListener(v -> {
            customAd.performClick(asset);
            fireOnAdClick();
        });
    }

    // ── 自訂格式廣告版面（供 {@link #getView} 回傳） ───────────────────────────
    @Nullable
    private View gamCustomFormatView;

    // ════════════════════════════════════════════════════════════════════
    //  Load timeout
    // ════════════════════════════════════════════════════════════════════

    /** 排定 timeout；任一 GMS callback 觸發前未 cancel，則以逾時回報失敗。 */
    private void scheduleLoadTimeout(@NonNull String format) {
        // Any earlier timeout is cancelled first, so each adapter has at most one pending timeout.
        cancelLoadTimeout();
        loadTimeoutRunnable = () -> {
            AdMixerLog.w(TAG, "Admanager " + format + " load timed out after 10000 ms (adUnit=["
                    + adunitId + "])");
            // The failure code is the same one mapErrorCode gives for a GMS network error. The
            // running request itself is not stopped.
            fireOnAdReceiveAdFailed(-2147483637,
                    "Admanager " + format + " load timeout");
        };
        // The delay comes from getTimeoutMs() in the base class and is read when the timeout is
        // scheduled.
        mainHandler.postDelayed(loadTimeoutRunnable, getTimeoutMs());
    }

    private void cancelLoadTimeout() {
        if (loadTimeoutRunnable != null) {
            mainHandler.removeCallbacks(loadTimeoutRunnable);
            loadTimeoutRunnable = null;
        }
    }

    /**
     * 載入成功的共同處理：
     * <ol>
     *   <li>{@code hasAd = true}：供 {@link #show} 判斷。</li>
     *   <li>{@link #fireOnAdReceived()}：回報載入成功。</li>
     * </ol>
     */
    private void handleAdLoaded() {
        // Used by the banner, interstitial and rewarded paths. The native paths call
        // fireOnAdReceived directly and leave hasAd unchanged.
        hasAd = true;
        fireOnAdReceived();
    }

    /**
     * GMS {@link LoadAdError} 的 log — format / code / domain / msg / responseInfo。
     */
    private void logLoadAdError(@NonNull LoadAdError err) {
        // adformat is whatever the most recent load method set, so it names the format of that
        // load.
        AdMixerLog.w(TAG,
                "Admanager onAdFailedToLoad: adformat=%s, code=%d, domain=%s, msg=%s, response=%s",
                adformat, err.getCode(), err.getDomain(), err.getMessage(), err.getResponseInfo());
    }

    // ════════════════════════════════════════════════════════════════════
    //  loadAd（banner / native / interstitial / reward）
    // ════════════════════════════════════════════════════════════════════

    /**
     * 將 GMS {@link LoadAdError#getCode()} 對應至 adapter 錯誤碼；
     * 未列出的錯誤碼一律歸為預設錯誤碼。
     */
    private int mapErrorCode(int code) {
        // Example: GMS no-fill maps to the same code the banner path uses for an empty loaded
        // view. Any code not listed, such as an internal error, falls to the default.
        switch (code) {
            case com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST:
                return -2147483638;
            case com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR:
                return -2147483637;
            case com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL:
                return -2147483640;
            default:
                return -2147483642;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean loadAd(@NonNull Context ctx, @NonNull RelativeLayout container) {
        // The banner path needs only the unit id. A missing id fails synchronously and returns
        // false without creating a view.
        if (adunitId == null) {
            fireOnAdReceiveAdFailed(-2147483642,
                    "Admanager adunit id is empty.");
            return false;
        }

        isInterstitial = 0;
        adformat = "banner";

        // 容器不裁切子 View
        container.setClipChildren(false);
        container.setClipToPadding(false);

        // 以 MutableContextWrapper 包裝，關閉時可換回 application context
        adView = new AdManagerAdView(new MutableContextWrapper(ctx));
        adView.setAdUnitId(adunitId);

        // Example: configured height 0 with getHeight() 250 gives MEDIUM_RECTANGLE, 300x250. A
        // height of 90 gives an adaptive banner sized from resolveAnchoredAdaptiveWidthDp.
        int targetIabH = (this.height > 0) ? this.height : getHeight();
        AdSize gadSize;
        int adWidthDp, adHeightDp;
        if (targetIabH == 250) {
            gadSize = AdSize.MEDIUM_RECTANGLE;
            adWidthDp = 300; adHeightDp = 250;
        } else if (targetIabH == 480) {
            gadSize = new AdSize(320, 480);
            adWidthDp = 320; adHeightDp = 480;
        } else {
            // Anchored Adaptive Banner — 依可用寬度取得尺寸
            int widthDp = resolveAnchoredAdaptiveWidthDp(ctx, container);
            gadSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, widthDp);
            adWidthDp = gadSize.getWidth();
            adHeightDp = gadSize.getHeight();
        }
        adView.setAdSizes(gadSize);
        // The container is emptied before the new banner is added, so it holds a single banner.
        container.removeAllViews();

        Rect targetRect = adInfo != null ? adInfo.getTargetRect() : null;
        if (targetRect != null && targetRect.width() > 0 && targetRect.height() > 0) {
            // 依 targetRect 等比縮放（取最小軸）並置中
            int baseW = BaseAdAdapter.dpToPx(ctx, adWidthDp);
            int baseH = BaseAdAdapter.dpToPx(ctx, adHeightDp);
            // Example: a 600x100 px targetRect against a 320x50 dp base at density 2 (640x100 px)
            // gives scale min(0.9375, 1.0) = 0.9375 and a 600x93 px wrapper.
            float scale = Math.min(targetRect.width() / (float) baseW, targetRect.height() / (float) baseH);
            if (scale > 0) {
                bannerWrapper = new FrameLayout(ctx);
                bannerWrapper.setLayoutParams(new RelativeLayout.LayoutParams(
                        (int) (baseW * scale), (int) (baseH * scale)));
                ((RelativeLayout.LayoutParams) bannerWrapper.getLayoutParams())
                        .addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                // The AdView keeps its unscaled size inside the wrapper. setScaleX and setScaleY
                // only change drawing, so the wrapper supplies the scaled layout size.
                adView.setLayoutParams(new FrameLayout.LayoutParams(
                        baseW, baseH, Gravity.CENTER));
                adView.setScaleX(scale);
                adView.setScaleY(scale);
                bannerWrapper.addView(adView);
                container.addView(bannerWrapper);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                adView.setLayoutParams(params);
                container.addView(adView);
            }
        } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            adView.setLayoutParams(params);
            container.addView(adView);
        }

        // listener 只透過 WeakReference 取得 adapter，避免 GMS 強引用 adapter
        WeakReference<AdmanagerAdapter> adapterRef = new WeakReference<>(this);
        // Banner close and impression events are reported through the interstitial-named
        // callbacks.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() { AdmanagerAdapter a = adapterRef.get(); if (a != null) a.fireOnInterstitialAdClosed(); }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError err) {
                AdmanagerAdapter a = adapterRef.get();
                if (a == null) return;
                a.cancelLoadTimeout();
                a.logLoadAdError(err);
                a.fireOnAdReceiveAdFailed(a.mapErrorCode(err.getCode()), err.getMessage());
            }

            @Override
            public void onAdClicked() { AdmanagerAdapter a = adapterRef.get(); if (a != null) a.fireOnAdClick(); }

            @Override
            public void onAdLoaded() {
                AdmanagerAdapter a = adapterRef.get(); if (a == null) return;
                a.cancelLoadTimeout();
                // A load that finishes after close is discarded. Any AdView still held is torn
                // down and nothing is reported.
                if (a.closed) {
                    if (a.adView != null) {
                        a.adView.setAdListener(null);
                        try { a.adView.destroy(); } catch (Throwable ignore) { }
                        releaseBannerContext(a.adView);
                        a.adView = null;
                    }
                    return;
                }
                // 載入成功但沒有內容（白屏）時視為失敗並清除 AdView
                if (a.adView == null || a.adView.getChildCount() == 0) {
                    AdMixerLog.w(TAG, "Banner loaded but empty (White Screen).");
                    if (a.adView != null) {
                        a.adView.setAdListener(null);
                        a.adView.destroy();
                        releaseBannerContext(a.adView);
                        a.adView = null;
                    }
                    // This uses the same code that mapErrorCode gives for no fill.
                    a.fireOnAdReceiveAdFailed(-2147483640, "Admanager: Ad content is empty");
                    return;
                }
                // The trace is captured before success is reported, so listeners reacting to
                // success already see it.
                a.captureAdTrace(a.adView.getResponseInfo(), null);
                a.handleAdLoaded();
            }

            @Override
            public void onAdImpression() {
                AdmanagerAdapter a = adapterRef.get();
                if (a != null) a.fireOnInterstitialAdShown();
            }
        });
        // The timeout starts before initialization, so a slow MobileAds start counts against the
        // load timeout.
        scheduleLoadTimeout("banner");
        // {@link #runWhenAdsReady} 確保 MobileAds 初始化完成後才 load
        AdManagerAdView refView = adView;
        runWhenAdsReady(ctx, () -> {
            if (refView != null) refView.loadAd(new AdManagerAdRequest.Builder().build());
        });
        return true;
    }

    @Override
    public boolean loadInterstitialAd(@NonNull Context ctx, @NonNull RelativeLayout container) {
        // Interstitials require an Activity context, even though the load itself uses the
        // application context.
        if (adunitId == null || !(ctx instanceof Activity)) {
            fireOnAdReceiveAdFailed(-2147483642,
                    "Admanager interstitial request invalid.");
            return false;
        }
        isInterstitial = 1;
        adformat = "interstitial";

        WeakReference<AdmanagerAdapter> adapterRef = new WeakReference<>(this);
        Context appCtx = ctx.getApplicationContext();
        scheduleLoadTimeout("interstitial");
        // MobileAds 初始化完成後才 load
        runWhenAdsReady(appCtx, () -> AdManagerInterstitialAd.load(appCtx, adunitId,
                new AdManagerAdRequest.Builder().build(),
            new AdManagerInterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull AdManagerInterstitialAd ad) {
                    AdmanagerAdapter a = adapterRef.get(); if (a == null) return;
                    // isStaleCallback is checked before the timeout is cancelled, so a stale
                    // result leaves the current timeout armed.
                    if (a.isStaleCallback()) return;
                    a.cancelLoadTimeout();
                    a.interstitial = ad;
                    a.captureAdTrace(ad.getResponseInfo(), null);
                    // These callbacks also go through the weak reference, so a showing ad does not
                    // keep the adapter alive.
                    a.interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError err) {
                            AdmanagerAdapter b = adapterRef.get();
                            if (b != null) b.fireOnShowFailed(-2147483642, err.toString());
                        }
                        public void onAdShowedFullScreenContent() {
                            AdmanagerAdapter b = adapterRef.get();
                            if (b != null) b.fireOnInterstitialAdShown();
                        }
                        public void onAdDismissedFullScreenContent() {
                            AdmanagerAdapter b = adapterRef.get();
                            if (b != null) b.fireOnInterstitialAdClosed();
                        }
                        public void onAdClicked() {
                            AdmanagerAdapter b = adapterRef.get();
                            if (b != null) b.fireOnAdClick();
                        }
                    });
                    a.handleAdLoaded();
                }
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError err) {
                    AdmanagerAdapter a = adapterRef.get();
                    if (a != null) {
                        a.cancelLoadTimeout();
                        a.logLoadAdError(err);
                        a.fireOnAdReceiveAdFailed(a.mapErrorCode(err.getCode()), err.getMessage());
                    }
                }
            }));
        return true;
    }

    @Override
    public boolean loadRewardInterstitialAd(@NonNull Context ctx, @NonNull RelativeLayout container) {
        // Unlike the interstitial path, the rewarded path accepts any context type.
        if (adunitId == null) {
            fireOnAdReceiveAdFailed(-2147483642,
                    "Admanager reward unit id empty");
            return false;
        }
        isInterstitial = 1;
        adformat = "reward";

        WeakReference<AdmanagerAdapter> adapterRef = new WeakReference<>(this);
        Context appCtx = ctx.getApplicationContext();
        scheduleLoadTimeout("reward");
        // MobileAds 初始化完成後才 load
        runWhenAdsReady(appCtx, () -> RewardedAd.load(appCtx, adunitId,
                new AdManagerAdRequest.Builder().build(),
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    AdmanagerAdapter a = adapterRef.get(); if (a == null) return;
                    if (a.isStaleCallback()) return;
                    a.cancelLoadTimeout();
                    a.rewardedAd = ad;
                    a.captureAdTrace(ad.getResponseInfo(), null);
                    a.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        public void onAdClicked() {
                            AdmanagerAdapter b = adapterRef.get();
                            if (b != null) b.fireOnAdClick();
                        }
                        public void onAdDismissedFullScreenContent() {
                            AdmanagerAdapter b = adapterRef.get();
                            // The reference is dropped on dismiss and on show failure; show also
                            // clears it when it presents the ad.
                            if (b != null) { b.rewardedAd = null; b.fireOnInterstitialAdClosed(); }
                        }
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError err) {
                            AdmanagerAdapter b = adapterRef.get();
                            if (b != null) { b.rewardedAd = null; b.fireOnShowFailed(-2147483642, err.toString()); }
                        }
                        public void onAdShowedFullScreenContent() {
                            AdmanagerAdapter b = adapterRef.get();
                            if (b != null) b.fireOnInterstitialAdShown();
                        }
                    });
                    a.handleAdLoaded();
                }
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError err) {
                    AdmanagerAdapter a = adapterRef.get();
                    if (a != null) {
                        a.cancelLoadTimeout();
                        a.logLoadAdError(err);
                        a.fireOnAdReceiveAdFailed(a.mapErrorCode(err.getCode()), err.getMessage());
                    }
                }
            }));
        return true;
    }

    @Override
    public boolean loadNativeAd(@NonNull Context ctx, @NonNull RelativeLayout container) {
        // Native loads need both a unit id and a binder layout. The custom-format path checks the
        // layout again when its ad arrives.
        if (adunitId == null || mNativeLayout == 0) {
            fireOnAdReceiveAdFailed(-2147483642,
                    "Admanager Native request invalid.");
            return false;
        }
        isInterstitial = 0;
        adformat = "native";

        // 清除前一輪的 NativeAd / NativeAdView 與 AdLoader
        if (gamNativeAd != null) {
            gamNativeAd.destroy();
            gamNativeAd = null;
        }
        destroyNativeAdView();
        if (adLoader != null) {
            if (adLoader.isLoading()) {
                AdMixerLog.d(TAG, "Previous AdLoader still loading — replacing with new request.");
            }
            adLoader = null;
        }
        // The timeout is cancelled here and scheduled again just before the request, once the
        // loader is built.
        cancelLoadTimeout();

        WeakReference<AdmanagerAdapter> adapterRef = new WeakReference<>(this);
        Context appCtx = ctx.getApplicationContext();
        // The caller's context is kept weakly for inflation, so native views use its theme while
        // the loader holds only the application context.
        WeakReference<Context> inflateCtxRef = new WeakReference<>(ctx);

        AdLoader.Builder builder = new AdLoader.Builder(appCtx, adunitId)
            .forNativeAd(nativeAd -> {
                AdmanagerAdapter a = adapterRef.get();
                // If the adapter is gone, the delivered ad is destroyed at once.
                if (a == null) { nativeAd.destroy(); return; }
                a.cancelLoadTimeout();
                if (a.closed) {
                    try { nativeAd.destroy(); } catch (Throwable ignore) { }
                    return;
                }
                // inflate 用的 Context 已被回收時放棄此廣告
                Context inflateCtx = inflateCtxRef.get();
                if (inflateCtx == null) {
                    try { nativeAd.destroy(); } catch (Throwable ignore) { }
                    a.fireOnAdReceiveAdFailed(-2147483642, "Admanager: inflate context is gone");
                    return;
                }
                // 置換前 destroy 前一輪 NativeAd
                if (a.gamNativeAd != null) a.gamNativeAd.destroy();
                // A custom-format ad and its view from an earlier load are dropped too, so getView
                // returns the new ad.
                if (a.gamCustomFormatAd != null) { a.gamCustomFormatAd.destroy(); a.gamCustomFormatAd = null; }
                a.gamCustomFormatView = null;
                a.gamNativeAd = nativeAd;
                // Only the native path passes an advertiser name into the trace; the other formats
                // pass null.
                a.captureAdTrace(nativeAd.getResponseInfo(), nativeAd.getAdvertiser());
                a.destroyNativeAdView();
                // A fresh NativeAdView is built for each ad. The layout is inflated against it
                // without attaching and then added explicitly.
                a.gamNativeAdView = new NativeAdView(inflateCtx);
                View v = LayoutInflater.from(inflateCtx).inflate(a.mNativeLayout, a.gamNativeAdView, false);
                a.gamNativeAdView.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                a.gamNativeAdView.addView(v);
                a.populateNativeAdView(a.gamNativeAd, a.gamNativeAdView, inflateCtx);
                if (a.addGAMAdAttribute) {
                    a.attachAdAttributionBadge(a.gamNativeAdView, inflateCtx);
                }
                a.fireOnAdReceived();
            })
            .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError err) {
                    AdmanagerAdapter b = adapterRef.get();
                    if (b != null) {
                        b.cancelLoadTimeout();
                        b.logLoadAdError(err);
                        b.fireOnAdReceiveAdFailed(b.mapErrorCode(err.getCode()), err.getMessage());
                    }
                }
                @Override public void onAdClicked() {
                    AdmanagerAdapter b = adapterRef.get();
                    if (b != null) b.fireOnAdClick();
                }
                @Override public void onAdImpression() {
                    AdmanagerAdapter b = adapterRef.get();
                    if (b != null) b.fireOnNativeAdShown();
                }
                // Native success is reported from the forNativeAd and forCustomFormatAd handlers;
                // this callback only logs.
                @Override public void onAdLoaded() {
                    AdMixerLog.d(TAG, "AdManager onAdLoaded (Native metadata)");
                }
            })
            .withNativeAdOptions(buildNativeAdOptions());

        // Custom formats are registered only for a non-blank id, and the trimmed id is passed. The
        // null third argument registers no SDK click listener; clicks go through attachCustomClick
        // instead.
        if (nativeCustomFormatId != null && !nativeCustomFormatId.trim().isEmpty()) {
            builder.forCustomFormatAd(nativeCustomFormatId.trim(), customAd -> {
                AdmanagerAdapter a = adapterRef.get();
                if (a == null) { customAd.destroy(); return; }
                a.cancelLoadTimeout();
                if (a.closed) {
                    try { customAd.destroy(); } catch (Throwable ignore) { }
                    return;
                }
                Context inflateCtx = inflateCtxRef.get();
                if (inflateCtx == null) {
                    try { customAd.destroy(); } catch (Throwable ignore) { }
                    a.fireOnAdReceiveAdFailed(-2147483642, "Admanager: inflate context is gone");
                    return;
                }
                a.bindCustomFormatAd(customAd, inflateCtx);
            }, null);
        }
        this.adLoader = builder.build();

        scheduleLoadTimeout("native");
        AdLoader refLoader = this.adLoader;
        // MobileAds 初始化完成後才 load
        runWhenAdsReady(appCtx, () -> {
            if (refLoader != null) refLoader.loadAd(new AdManagerAdRequest.Builder().build());
        });
        return true;
    }

    // ════════════════════════════════════════════════════════════════════
    //  VIEW 取值
    // ════════════════════════════════════════════════════════════════════

    @Nullable
    public View getView() {
        // 依優先順序回傳廣告容器：banner wrapper → 自訂格式 → NativeAdView → AdView
        if (bannerWrapper != null) return bannerWrapper;
        // Each native callback clears the other native kind, so these two checks never compete
        // after a load.
        if (gamCustomFormatView != null) return gamCustomFormatView;
        if (gamNativeAdView != null) return gamNativeAdView;
        // The fallback is adView, which is null for full-screen formats and after close.
        return adView;
    }

    @Override
    public boolean show(@NonNull Activity ctx) {
        // super.show runs before the checks, so it is called even when nothing ends up shown.
        super.show(ctx);

        if (!hasAd || isActivityInvalid(ctx)) {
            return false;
        }
        // hasAd is cleared before showing, so a second show returns false until another load
        // succeeds.
        hasAd = false;

        // The interstitial is checked first. When both are held, only the interstitial is shown on
        // this call.
        if (interstitial != null) {
            interstitial.show(ctx);
            interstitial = null;
            return true;
        }
        if (rewardedAd != null) {
            // The reward lambda calls fireOnEarnedReward on this adapter directly, not through a
            // weak reference.
            rewardedAd.show(ctx, rewardItem -> fireOnEarnedReward());
            rewardedAd = null;
            return true;
        }
        // A successful banner load also sets hasAd, so show on a banner consumes that flag and
        // returns false here.
        return false;
    }

    // ════════════════════════════════════════════════════════════════════
    //  CoppaOverrideTracker
    // ════════════════════════════════════════════════════════════════════

    /**
     * {@link RequestConfiguration#getTagForChildDirectedTreatment()} 的覆寫協調器。
     * 規則：
     * <ul>
     *   <li>{@link #planOverride} 寫入新值，並記下覆寫前的原值；系統當前值仍為上次寫入值時沿用既有原值；</li>
     *   <li>{@link #planRelease} 只在系統當前值等於上次寫入值時寫回原值，之後清空狀態。</li>
     * </ul>
     */
    public static final class CoppaOverrideTracker<T> {
        /**
         * When both fields are null, no override is active.
         */
        @Nullable private T valueBeforeOverride;
        @Nullable private T lastAppliedValue;

        public boolean hasOverride() { return lastAppliedValue != null; }

        @NonNull
        public Plan<T> planOverride(@NonNull T currentValue, @NonNull T newValue) {
            // Example: original A, last written B. Called again with current B and new C, the
            // original stays A. If another writer had changed the value to D, D becomes the new
            // original.
            T previous = (lastAppliedValue != null && lastAppliedValue.equals(currentValue))
                    ? valueBeforeOverride : currentValue;
            return new Plan<>(true, newValue, previous, newValue);
        }

        @NonNull
        public Plan<T> planRelease(@NonNull T currentValue) {
            // Example: last written B and current B, so original A is written back. With current
            // D, changed elsewhere, nothing is written. In both cases the next state is null,
            // which clears the tracker on commit.
            boolean matchesManagedValue = lastAppliedValue != null && lastAppliedValue.equals(currentValue);
            T previous = matchesManagedValue ? valueBeforeOverride : null;
            return new Plan<>(matchesManagedValue, previous, null, null);
        }

        /**
         * Planning changes nothing; only commit updates state. applyPrivacy commits after a
         * successful write or when no write is needed.
         */
        public void commit(@NonNull Plan<T> plan) {
            this.valueBeforeOverride = plan.nextPreviousValue;
            this.lastAppliedValue = plan.nextAppliedValue;
        }

        public static final class Plan<T> {
            /**
             * shouldWrite and valueToWrite describe the system write, while the two next* fields
             * become the tracker's state once the plan is committed.
             */
            final boolean shouldWrite;
            @Nullable final T valueToWrite;
            @Nullable final T nextPreviousValue;
            @Nullable final T nextAppliedValue;

            public Plan(boolean shouldWrite, @Nullable T valueToWrite,
                        @Nullable T nextPreviousValue, @Nullable T nextAppliedValue) {
                this.shouldWrite = shouldWrite;
                this.valueToWrite = valueToWrite;
                this.nextPreviousValue = nextPreviousValue;
                this.nextAppliedValue = nextAppliedValue;
            }
        }
    }
}
