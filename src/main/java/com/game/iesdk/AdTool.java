/*
 * Shows vivo SDK banner, native-express, interstitial and rewarded-video ads over a Unity host
 * activity through static entry points that return a result string at once, while the real outcome
 * arrives later in SDK listener callbacks. Each entry point checks the activity, ad ID and SDK
 * init flag, then posts the request to the UI thread. Each format keeps its own static state under
 * its own lock, decides under that lock whether to reuse a cached ad, start a load or wait, and
 * makes SDK calls after releasing it. Native and interstitial ads take turns in a shared "flow",
 * and a native failure falls back to an interstitial. Rewarded requests are tagged with a request
 * ID so stale callbacks are dropped, carry timeouts and error-code cooldowns, and report their
 * result once through SdkTool.notifyRewardResult.
 */
package com.game.iesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAd;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAdListener;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAd;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAdListener;
import com.vivo.mobilead.unified.nativead.UnifiedVivoNativeExpressAd;
import com.vivo.mobilead.unified.nativead.UnifiedVivoNativeExpressAdListener;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AdTool {

    private static final String TAG = "AdTool";

    private static final String MSG_AD_ID_EMPTY = "广告位ID为空";
    private static final String MSG_AD_SDK_NOT_INIT = "广告SDK未初始化";
    /**
     * Shown as a toast when a reward request hits an active cooldown, and used in place of the
     * caller's message whenever a reward failure carries a no-fill error code.
     */
    private static final String MSG_REWARD_NO_FILL = "暂无广告填充,请稍后";

    /**
     * Load timeout is armed when a reward load starts or when a user request joins a load already
     * in flight; show timeout is armed when a ready ad is handed to showAd. Both end in
     * handleRewardFailure.
     */
    private static final long REWARD_LOAD_TIMEOUT_MS = 30 * 1000L;
    private static final long REWARD_SHOW_TIMEOUT_MS = 120 * 1000L;
    /**
     * Reward cooldowns chosen per error code by getRewardFailureCooldownMs and stored as an
     * absolute deadline in sRewardBlockedUntilMs.
     */
    private static final long REWARD_NO_FILL_COOLDOWN_MS = 120 * 1000L;
    private static final long REWARD_TOO_FREQUENT_COOLDOWN_MS = 60 * 1000L;
    private static final long REWARD_PLAY_ERROR_COOLDOWN_MS = 30 * 1000L;
    private static final long REWARD_NO_FILL_RETRY_COOLDOWN_MS = 30 * 1000L;
    /**
     * Minimum gap between two accepted LoadRewardAds calls, enforced by
     * checkRewardRequestFastClick.
     */
    private static final long REWARD_CLICK_GUARD_MS = 1000L;

    private static final long NATIVE_NO_FILL_COOLDOWN_MS = 120 * 1000L;
    private static final long NATIVE_TOO_FREQUENT_COOLDOWN_MS = 60 * 1000L;
    /**
     * After an interstitial or native ad closes, flow requests whose wuchu flag is false are
     * refused until this much time has passed.
     */
    private static final long AD_CLOSE_COOLDOWN_MS = 10 * 1000L;

    /**
     * SDK error codes compared against VivoAdError.getCode(); the cooldown and no-fill helpers
     * below sort them into groups by constant name.
     */
    private static final int VIVO_ERROR_TEMP_NO_AD = 402114;
    private static final int VIVO_ERROR_VIDEO_PLAY_ERROR = 402119;
    private static final int VIVO_ERROR_VIDEO_PLAY_ERROR_RETRY = 402128;
    private static final int VIVO_ERROR_VIDEO_PLAY_ERROR_RETRY_AGAIN = 402129;
    private static final int VIVO_ERROR_TEMP_NO_AD_RETRY_LATER = 402130;
    private static final int VIVO_ERROR_NO_FILL_RETRY = 4014;
    private static final int VIVO_ERROR_TEMP_NO_AD_RETRY = 402116;
    private static final int VIVO_ERROR_AD_TOO_FREQUENT = 40217;
    private static final int VIVO_ERROR_NO_AD = 40218;
    private static final int VIVO_ERROR_NO_MATERIAL = 40219;
    private static final int VIVO_ERROR_AD_UNAVAILABLE = 402137;
    private static final int VIVO_ERROR_AD_EXPIRED = 402113;
    private static final int VIVO_ERROR_REWARD_RENDER_ERROR = 402140;

    /**
     * Position strings read from the banner JSON parameter; normalizeBannerPosition maps any value
     * other than the top string to bottom.
     */
    private static final String BANNER_POSITION_TOP = "top";
    private static final String BANNER_POSITION_BOTTOM = "bottom";

    /**
     * One monitor per ad format plus one for the flow rotation, so callbacks for one format do not
     * wait on another format's state.
     */
    private static final Object sFlowAdLock = new Object();

    private static final Object sNativeLock = new Object();

    private static final Object sRewardLock = new Object();

    private static final Object sInterstitialLock = new Object();

    private static final Object sBannerLock = new Object();

    /**
     * Main-looper handler used to post reward timeouts, so a timeout runs on the UI thread like
     * the other reward transitions.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Cached banner instance and the ID it was created for; a different requested ID discards
     * both.
     */
    private static UnifiedVivoBannerAd sBannerAd;
    private static String sBannerAdId;
    /**
     * View delivered by onAdReady; kept while hidden so a later ShowBanner reattaches it without a
     * new load.
     */
    private static View sBannerView;
    private static FrameLayout sBannerContainer;
    /**
     * sBannerVisible holds the visibility the caller asked for, so a late onAdReady attaches the
     * view only if it is still wanted.
     */
    private static boolean sBannerLoading;
    private static boolean sBannerVisible;
    /**
     * Position applied when the view is attached; reset to bottom whenever banner state is
     * cleared.
     */
    private static String sBannerPosition = BANNER_POSITION_BOTTOM;

    static UnifiedVivoRewardVideoAd vivoRewardVideoAd;
    /**
     * Reward state: the cached instance and the ID it was created for. The flags below track one
     * request: loading, loading started by a preload, ready, showing, show-on-ready for a user
     * request waiting for a load, reward verified, and whether a result callback is owed and
     * already sent.
     */
    private static UnifiedVivoRewardVideoAd sRewardAd;
    private static String sRewardAdId;
    private static boolean sRewardLoading;
    private static boolean sRewardPreloading;
    private static boolean sRewardReady;
    private static boolean sRewardShowing;
    private static boolean sRewardShowOnReady;
    private static boolean sRewardVerified;
    private static boolean sRewardCallbackPending;
    private static boolean sRewardCallbackSent;
    /**
     * True while the current request ID is live; listener callbacks need both a matching ID and
     * this flag to act.
     */
    private static boolean sRewardActive;
    /**
     * Incremented each time a new reward instance is created; listeners capture the value, and a
     * mismatch marks them stale.
     */
    private static long sRewardRequestId;
    /**
     * Wall-clock deadline for the reward cooldown; zero means no block.
     */
    private static long sRewardBlockedUntilMs;
    /**
     * Time of the last accepted LoadRewardAds call, for the click guard.
     */
    private static long sRewardLastRequestTimeMs;
    /**
     * Code and text of the last reward failure, appended to the cooldown message.
     */
    private static int sRewardLastErrorCode;
    private static String sRewardLastErrorMsg;
    /**
     * The single pending timeout; scheduling a new one cancels the old one first.
     */
    private static Runnable sRewardTimeoutRunnable;

    /**
     * Flow rotation: until an ad in the flow has shown, the caller's preference decides;
     * afterwards sNextFlowUseNative is flipped by each native or interstitial exposure.
     */
    private static boolean sHasFlowAdShown;
    private static boolean sNextFlowUseNative = true;

    /**
     * Native state: the SDK instance, the view it delivered, and the full-screen overlay hosting
     * that view.
     */
    private static UnifiedVivoNativeExpressAd sNativeAd;
    private static VivoNativeExpressView sNativeView;
    private static FrameLayout sNativeOverlay;
    private static String sNativeAdId;
    /**
     * Interstitial ID to fall back to if the current native request fails; set per request and
     * cleared with the rest of the native state.
     */
    private static String sNativeFallbackInterstitialAdId;
    private static boolean sNativeLoading;
    private static boolean sNativeShowing;
    /**
     * Native cooldown deadline and last error; clearing native state leaves these untouched, so a
     * cooldown outlives resets.
     */
    private static long sNativeBlockedUntilMs;
    private static int sNativeLastErrorCode;
    private static String sNativeLastErrorMsg;

    /**
     * Interstitial state; sInterstitialShowOnReady marks a non-preload request waiting for the ad
     * to become ready.
     */
    private static UnifiedVivoInterstitialAd sInterstitialAd;
    private static String sInterstitialAdId;
    private static boolean sInterstitialLoading;
    private static boolean sInterstitialReady;
    private static boolean sInterstitialShowing;
    private static boolean sInterstitialShowOnReady;
    /**
     * Stamped on interstitial close and on native close; read by the close cooldown check.
     */
    private static long sInterstitialLastCloseTimeMs;

    /**
     * Logging-only listener; the listeners that drive reward state are built per request in
     * createRewardAdListener.
     */
    private static UnifiedVivoRewardVideoAdListener rewardVideoAdListener = new UnifiedVivoRewardVideoAdListener() {
        @Override
        public void onAdReady() {
            Log.d(TAG, "onAdReady");
        }

        @Override
        public void onAdFailed(VivoAdError vivoAdError) {
            Log.d(TAG, "onAdFailed: " + vivoAdError.toString());
        }

        @Override
        public void onAdClick() {
            Log.d(TAG, "onAdClick");
        }

        @Override
        public void onAdShow() {
            Log.d(TAG, "onAdShow");
        }

        @Override
        public void onAdClose() {
            Log.d(TAG, "onAdClose");
        }

        @Override
        public void onRewardVerify() {
            Log.d(TAG, "onRewardVerify");
        }
    };

    /**
     * Logging-only media listener; the reward instance gets its own from
     * createRewardMediaListener.
     */
    private static MediaListener mediaListener = new MediaListener() {
        @Override
        public void onVideoStart() {
            Log.d(TAG, "onVideoStart");
        }

        @Override
        public void onVideoPause() {
            Log.d(TAG, "onVideoPause");
        }

        @Override
        public void onVideoPlay() {
            Log.d(TAG, "onVideoPlay");
        }

        @Override
        public void onVideoError(VivoAdError error) {
            Log.d(TAG, "onVideoError: " + error.toString());
        }

        @Override
        public void onVideoCompletion() {
            Log.d(TAG, "onVideoCompletion");
        }

        @Override
        public void onVideoCached() {
            Log.d(TAG, "onVideoCached");
        }
    };

    /**
     * Shared by every native instance, so each callback works from the static native state rather
     * than from the view or instance it receives.
     */
    private static final UnifiedVivoNativeExpressAdListener sNativeExpressAdListener = new UnifiedVivoNativeExpressAdListener() {
        @Override
        public void onAdReady(VivoNativeExpressView view) {
            UnityPlayerActivity activity = SdkTool.getHostActivity();
            if (view == null) {
                handleNativeLoadFailure("原生模板广告加载失败：未返回有效视图");
                return;
            }
            // If the SDK delivers a different view than the cached one, the old view is destroyed
            // after the swap and outside the lock.
            VivoNativeExpressView oldView = null;
            synchronized (sNativeLock) {
                if (sNativeView != view) {
                    oldView = sNativeView;
                }
                sNativeLoading = false;
                sNativeView = view;
                // A successful load lifts any native cooldown and forgets the last error.
                sNativeBlockedUntilMs = 0L;
                sNativeLastErrorCode = 0;
                sNativeLastErrorMsg = null;
            }
            destroyNativeView(oldView);
            Log.i(TAG, "原生模板广告已就绪");
            // If the page went away while loading, resetting state also destroys the view just
            // stored.
            if (activity == null || SdkTool.isActivityUnavailable(activity)) {
                resetNativeState("原生模板广告已就绪，但当前页面不可用");
                return;
            }
            // showNativeAd changes the view hierarchy, so it runs on the UI thread.
            activity.runOnUiThread(() -> showNativeAd(activity, view));
        }

        @Override
        public void onAdFailed(VivoAdError vivoAdError) {
            String message = buildNativeErrorMessage(vivoAdError);
            Log.w(TAG, "原生模板广告加载失败：" + message);
            // Passing the error lets a no-fill or too-frequent code start a native cooldown before
            // falling back to the interstitial.
            handleNativeLoadFailure("原生模板广告加载失败，请稍后重试", vivoAdError);
        }

        @Override
        public void onAdClick(VivoNativeExpressView view) {
            Log.i(TAG, "原生模板广告被点击");
            // A click removes the overlay and destroys the view, so the next native request starts
            // a fresh load.
            hideNativeAd("原生模板广告点击后关闭展示");
        }

        @Override
        public void onAdShow(VivoNativeExpressView view) {
            synchronized (sNativeLock) {
                sNativeShowing = true;
            }
            // After a native exposure the next flow request picks the interstitial.
            markNextFlowUseNative(false);
            Log.i(TAG, "原生模板广告曝光成功");
        }

        @Override
        public void onAdClose(VivoNativeExpressView view) {
            hideNativeAd("原生模板广告已关闭");
            // Sharing the interstitial close stamp makes the close cooldown apply after a native
            // ad too.
            sInterstitialLastCloseTimeMs = System.currentTimeMillis();
        }
    };

    private static final MediaListener sNativeMediaListener = new MediaListener() {
        @Override
        public void onVideoStart() {
            Log.i(TAG, "原生模板广告视频开始播放");
        }

        @Override
        public void onVideoPause() {
            Log.i(TAG, "原生模板广告视频暂停");
        }

        @Override
        public void onVideoPlay() {
            Log.i(TAG, "原生模板广告视频播放中");
        }

        @Override
        public void onVideoError(VivoAdError vivoAdError) {
            Log.w(TAG, "原生模板广告视频播放失败：" + buildNativeErrorMessage(vivoAdError));
        }

        @Override
        public void onVideoCompletion() {
            Log.i(TAG, "原生模板广告视频播放完成");
        }

        @Override
        public void onVideoCached() {
            Log.i(TAG, "原生模板广告视频缓存完成");
        }
    };

    private static final UnifiedVivoInterstitialAdListener sInterstitialAdListener = new UnifiedVivoInterstitialAdListener() {
        @Override
        public void onAdReady() {
            // Marks the ad ready; showReadyInterstitialAd shows it only if a non-preload request
            // is waiting, otherwise it stays cached.
            synchronized (sInterstitialLock) {
                sInterstitialLoading = false;
                sInterstitialReady = true;
            }
            Log.i(TAG, "插屏广告已就绪");
            showReadyInterstitialAd();
        }

        @Override
        public void onAdFailed(VivoAdError error) {
            String message = error == null ? "未知错误" : error.toString();
            Log.w(TAG, "插屏广告加载失败：" + message);
            // Interstitial failures start no cooldown; the whole state, instance included, is
            // dropped so the next request creates a new one.
            resetInterstitialState("插屏广告加载失败，等待下次重试");
        }

        @Override
        public void onAdClick() {
            Log.i(TAG, "插屏广告被点击");
        }

        @Override
        public void onAdShow() {
            synchronized (sInterstitialLock) {
                sInterstitialLoading = false;
                sInterstitialReady = false;
                sInterstitialShowing = true;
            }
            // After an interstitial exposure the next flow request picks native.
            markNextFlowUseNative(true);
            Log.i(TAG, "插屏广告已展示");
        }

        @Override
        public void onAdClose() {
            String adId;
            // The ID is read before the clear nulls it, so the close handler can preload the next
            // ad for the same slot.
            synchronized (sInterstitialLock) {
                adId = sInterstitialAdId;
                clearInterstitialStateLocked();
            }
            Log.i(TAG, "插屏广告已关闭");
            sInterstitialLastCloseTimeMs = System.currentTimeMillis();
            UnityPlayerActivity activity = SdkTool.getHostActivity();
            // Preloads the next interstitial; being a preload it stays cached until a flow request
            // asks for it.
            if (SdkTool.sAdsInitialized && activity != null && !SdkTool.isActivityUnavailable(activity)
                    && !TextUtils.isEmpty(adId)) {
                preloadInterstitialAd(activity, adId);
            }
        }
    };

    private static final UnifiedVivoBannerAdListener sBannerAdListener = new UnifiedVivoBannerAdListener() {
        @Override
        public void onAdShow() {
            Log.i(TAG, "Banner广告回调展示");
        }

        @Override
        public void onAdFailed(VivoAdError error) {
            String message = error == null ? "未知错误" : error.toString();
            Log.w(TAG, "Banner广告加载失败：" + message);
            resetBannerState("Banner广告加载失败，等待下次重试");
        }

        @Override
        public void onAdReady(View view) {
            UnityPlayerActivity activity = SdkTool.getHostActivity();
            boolean visible;
            String position;
            synchronized (sBannerLock) {
                sBannerLoading = false;
                // The view is stored even when the caller has since hidden the banner, so a later
                // ShowBanner can attach it without loading again.
                sBannerView = view;
                visible = sBannerVisible;
                position = sBannerPosition;
            }
            Log.i(TAG, "Banner广告已就绪");
            if (!visible || activity == null || SdkTool.isActivityUnavailable(activity)) {
                return;
            }
            activity.runOnUiThread(() -> attachBannerView(activity, view, position));
        }

        @Override
        public void onAdClick() {
            Log.i(TAG, "Banner广告被点击");
        }

        @Override
        public void onAdClose() {
            // The SDK close destroys the instance and empties the container but keeps the
            // container in the layout, unlike resetBannerState; the position is not reset here.
            synchronized (sBannerLock) {
                if (sBannerAd != null) {
                    sBannerAd.destroy();
                }
                sBannerAd = null;
                sBannerAdId = null;
                sBannerView = null;
                sBannerLoading = false;
                sBannerVisible = false;
                if (sBannerContainer != null) {
                    sBannerContainer.removeAllViews();
                    sBannerContainer.setVisibility(View.GONE);
                }
            }
            Log.i(TAG, "Banner广告已关闭");
        }
    };

    /**
     * Flow entry that prefers native for the first flow ad; later calls follow the rotation.
     */
    public static String LoadNativeAds(String parameter) {
        return loadFlowAds(parameter, true);
    }

    /**
     * Checks run in a fixed order, and each failure both notifies the reward callback and returns
     * a failure string. A success string only means the request was posted; the reward result
     * comes later through SdkTool.notifyRewardResult.
     */
    public static String LoadRewardAds(String parameter) {
        UnityPlayerActivity activity = SdkTool.getHostActivity();
        String adId = Constant.RewardId;
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            return buildRewardFailureResult("激励视频广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(adId)) {
            return buildRewardFailureResult("激励视频广告展示失败：广告位ID为空");
        }
        if (!SdkTool.sAdsInitialized) {
            return buildRewardFailureResult("激励视频广告展示失败：广告SDK未初始化");
        }
        // This overload also shows the no-fill toast while a cooldown is active.
        String blockMessage = getRewardRequestBlockMessage();
        if (!TextUtils.isEmpty(blockMessage)) {
            return buildRewardFailureResult(blockMessage);
        }
        // The click guard runs after the cooldown check, so a call refused for cooldown does not
        // restart the click-guard window.
        String fastClickMessage = checkRewardRequestFastClick();
        if (!TextUtils.isEmpty(fastClickMessage)) {
            return buildRewardFailureResult(fastClickMessage);
        }
        String busyMessage = null;
        // A load started by a preload does not count as busy; the user request adopts it in
        // requestRewardAd.
        synchronized (sRewardLock) {
            if (sRewardLoading && !sRewardPreloading) {
                busyMessage = "激励视频广告展示失败：广告正在请求中";
            } else if (sRewardShowing) {
                busyMessage = "激励视频广告展示失败：当前已有广告在展示";
            }
        }
        if (!TextUtils.isEmpty(busyMessage)) {
            return buildRewardFailureResult(busyMessage);
        }
        try {
            // requestRewardAd repeats the busy checks on the UI thread because state can change
            // between posting and running.
            activity.runOnUiThread(() -> requestRewardAd(activity, false));
        } catch (Exception exception) {
            Log.w(TAG, "激励视频广告请求调度异常", exception);
            return buildRewardFailureResult("激励视频广告请求调度异常，请稍后重试");
        }
        return SdkTool.buildResult(true, false, "已发起激励视频广告请求");
    }

    /**
     * Gives the caller the failure both ways: an immediate result string and a reward callback.
     */
    private static String buildRewardFailureResult(String message) {
        Log.w(TAG, message);
        SdkTool.notifyRewardResult(false, message);
        return SdkTool.buildResult(false, false, message);
    }

    public static String LoadInterstitialAds(String parameter) {
        return loadFlowAds(parameter, false);
    }

    /**
     * A hide request needs neither an ad ID nor SDK init and returns success even when the page is
     * unavailable and nothing is posted.
     */
    public static String ShowBanner(String parameter) {
        UnityPlayerActivity activity = SdkTool.getHostActivity();
        SdkTool.AdStateRequest request = parseAdStateRequest(parameter, Constant.BannerId);
        if (!request.isShow) {
            if (activity != null && !SdkTool.isActivityUnavailable(activity)) {
                activity.runOnUiThread(() -> hideBannerAd());
            }
            return SdkTool.buildResult(true, false, "已隐藏Banner广告");
        }
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, "Banner广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(request.adId)) {
            String message = "Banner广告展示失败：广告位ID为空";
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        if (!SdkTool.sAdsInitialized) {
            String message = "Banner广告展示失败：广告SDK未初始化";
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        activity.runOnUiThread(() -> requestBannerAd(activity, request));
        return SdkTool.buildResult(true, false, "已发起Banner广告请求");
    }

    /**
     * The parameter is parsed twice with different default IDs. Only the non-JSON form overrides
     * the ID, so a plain string such as "abc" becomes both the native and the interstitial ID,
     * while a JSON parameter keeps both Constant defaults and supplies only wuchu.
     */
    private static String loadFlowAds(String parameter, boolean preferNative) {
        UnityPlayerActivity activity = SdkTool.getHostActivity();
        SdkTool.AdStateRequest nativeRequest = parseAdStateRequest(parameter, Constant.NativeId);
        SdkTool.AdStateRequest interstitialRequest = parseAdStateRequest(parameter, Constant.InterstitialtId);
        String nativeAdId = nativeRequest.adId;
        String interstitialAdId = interstitialRequest.adId;
        // Native is only considered when the parsed wuchu flag is true; otherwise the flow always
        // goes to the interstitial.
        boolean useNative = nativeRequest.wuchu;
        boolean shouldShowNative = false;
        String nativeBlockMessage = null;
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, "轮播广告展示失败：当前页面不可用");
        }
        if (!SdkTool.sAdsInitialized) {
            String message = "轮播广告展示失败：广告SDK未初始化";
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        // With wuchu true the close cooldown is skipped entirely.
        String interstitialBlockMessage = getInterstitialRequestBlockMessage(nativeRequest.wuchu);
        if (!TextUtils.isEmpty(interstitialBlockMessage)) {
            Log.w(TAG, interstitialBlockMessage);
            return SdkTool.buildResult(false, false, interstitialBlockMessage);
        }
        if (useNative) {
            shouldShowNative = shouldShowNativeInFlow(preferNative);
        }
        // A native choice is downgraded to the interstitial when the native ID is empty or a
        // native cooldown is active; the reason is kept for the log and the result text.
        if (shouldShowNative) {
            if (TextUtils.isEmpty(nativeAdId)) {
                nativeBlockMessage = "原生模板广告ID为空，切换插屏广告";
                shouldShowNative = false;
            } else {
                nativeBlockMessage = getNativeRequestBlockMessage();
            }
            if (!TextUtils.isEmpty(nativeBlockMessage)) {
                shouldShowNative = false;
            }
        }
        String adId = shouldShowNative ? nativeAdId : interstitialAdId;
        if (TextUtils.isEmpty(adId)) {
            String message = "轮播广告展示失败：广告位ID为空";
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        boolean finalShouldShowNative = shouldShowNative;
        String finalNativeBlockMessage = nativeBlockMessage;
        // On the interstitial path any native overlay is removed first, so two ads are not
        // stacked.
        activity.runOnUiThread(() -> {
            if (finalShouldShowNative) {
                requestNativeAd(activity, nativeAdId, interstitialAdId);
            } else {
                if (!TextUtils.isEmpty(finalNativeBlockMessage)) {
                    Log.i(TAG, finalNativeBlockMessage);
                }
                hideNativeAd("展示插屏广告前关闭原生模板广告");
                requestInterstitialAd(activity, interstitialAdId, false);
            }
        });
        if (!TextUtils.isEmpty(nativeBlockMessage)) {
            return SdkTool.buildResult(true, false, nativeBlockMessage + "，已发起轮播插屏广告请求");
        }
        return SdkTool.buildResult(true, false, shouldShowNative
                ? "已发起轮播原生模板广告请求"
                : "已发起轮播插屏广告请求");
    }

    /**
     * Example: the first flow call comes from LoadInterstitialAds with wuchu true, so preferNative
     * is false and an interstitial loads; its onAdShow sets the flag to native, so the next flow
     * call from either entry goes native.
     */
    private static boolean shouldShowNativeInFlow(boolean preferNative) {
        synchronized (sFlowAdLock) {
            if (!sHasFlowAdShown) {
                return preferNative;
            }
            return sNextFlowUseNative;
        }
    }

    private static void markNextFlowUseNative(boolean useNative) {
        synchronized (sFlowAdLock) {
            sHasFlowAdShown = true;
            sNextFlowUseNative = useNative;
        }
    }

    /**
     * The cooldown is rechecked on the UI thread and, when blocked, the fallback interstitial is
     * requested directly. Otherwise a changed ID clears old state, an ad already on screen ignores
     * the request, a cached view is shown, and a load starts only if none is running.
     */
    private static void requestNativeAd(UnityPlayerActivity activity, String adId, String fallbackInterstitialAdId) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            Log.w(TAG, "原生广告请求取消：当前页面不可用");
            return;
        }

        Log.i(TAG, "原生模板广告id：" + adId);
        String blockMessage = getNativeRequestBlockMessage();
        if (!TextUtils.isEmpty(blockMessage)) {
            Log.i(TAG, blockMessage);
            if (!TextUtils.isEmpty(fallbackInterstitialAdId)) {
                requestInterstitialAd(activity, fallbackInterstitialAdId, false);
            }
            return;
        }

        boolean showExisting = false;
        boolean shouldLoad = false;
        VivoNativeExpressView viewToShow = null;
        UnifiedVivoNativeExpressAd adToLoad = null;
        synchronized (sNativeLock) {
            if (!TextUtils.equals(sNativeAdId, adId)) {
                clearNativeStateLocked(true);
            }
            if (sNativeShowing) {
                Log.i(TAG, "原生模板广告正在展示，忽略重复请求");
                return;
            }
            // Stored before loading so a failure in the shared listener knows which interstitial
            // to fall back to.
            sNativeFallbackInterstitialAdId = fallbackInterstitialAdId;
            if (sNativeView != null) {
                showExisting = true;
                viewToShow = sNativeView;
            } else {
                if (sNativeAd == null) {
                    sNativeAd = createNativeAd(activity, adId);
                    sNativeAdId = adId;
                }
                adToLoad = sNativeAd;
                if (!sNativeLoading) {
                    sNativeLoading = true;
                    shouldLoad = true;
                }
            }
        }

        // SDK calls happen after the lock is released; a load already running only waits for
        // onAdReady.
        if (showExisting) {
            showNativeAd(activity, viewToShow);
        } else if (shouldLoad) {
            Log.i(TAG, "开始加载原生模板广告");
            try {
                // A synchronous exception counts as a failure without an error, so no cooldown
                // starts but the fallback interstitial is still requested.
                adToLoad.loadAd();
            } catch (Exception exception) {
                Log.w(TAG, "原生模板广告加载异常", exception);
                handleNativeLoadFailure("原生模板广告加载异常，请稍后重试");
            }
        } else {
            Log.i(TAG, "原生模板广告正在加载，等待回调展示");
        }
    }

    /**
     * Width comes from getNativeExpressWidthDp, height is left to the SDK, video plays muted
     * without audio focus, and one ad is requested.
     */
    private static UnifiedVivoNativeExpressAd createNativeAd(UnityPlayerActivity activity, String adId) {
        AdParams adParams = new AdParams.Builder(adId)
                .setNativeExpressWidth(getNativeExpressWidthDp(activity))
                .autoNativeExpressHegiht()
                .setVideoPolicy(0)
                .setVideoPlayMute(true)
                .setAudioFocus(false)
                .setAdCount(1)
                .build();
        return new UnifiedVivoNativeExpressAd(activity, adParams, sNativeExpressAdListener);
    }

    /**
     * Builds a full-screen clickable overlay over the activity content with the ad view centered,
     * so touches do not reach the game underneath.
     */
    private static void showNativeAd(UnityPlayerActivity activity, VivoNativeExpressView view) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            resetNativeState("原生模板广告展示失败：当前页面不可用");
            return;
        }
        if (view == null) {
            resetNativeState("原生模板广告视图为空，取消展示");
            return;
        }
        try {
            ViewGroup contentView = activity.findViewById(android.R.id.content);
            if (contentView == null) {
                resetNativeState("原生模板广告展示失败：未获取到根容器");
                return;
            }
            // Any previous overlay is removed so only one native overlay is attached.
            synchronized (sNativeLock) {
                removeNativeOverlayLocked();
            }

            // A View can have only one parent and addView throws otherwise, so the view is
            // detached from any earlier container first.
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            view.setMediaListener(sNativeMediaListener);

            FrameLayout overlay = new FrameLayout(activity);
            overlay.setBackgroundColor(0x99000000);
            overlay.setClickable(true);
            overlay.setClipChildren(false);
            overlay.setClipToPadding(false);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            overlay.addView(view, layoutParams);

            contentView.addView(overlay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // Records the overlay for later removal and marks the ad on screen; the rotation is
            // also updated here, not only in onAdShow.
            synchronized (sNativeLock) {
                sNativeOverlay = overlay;
                sNativeView = view;
                sNativeShowing = true;
                sNativeLoading = false;
            }
            markNextFlowUseNative(false);
            Log.i(TAG, "原生模板广告已展示");
        } catch (Exception exception) {
            Log.w(TAG, "原生模板广告展示异常", exception);
            resetNativeState("原生模板广告展示异常，请稍后重试");
        }
    }

    /**
     * Failure without an SDK error: no cooldown, but the fallback still runs.
     */
    private static void handleNativeLoadFailure(String message) {
        handleNativeLoadFailure(message, null);
    }

    /**
     * Applies any cooldown, reads the fallback ID before the clear wipes it, then requests that
     * interstitial on the UI thread if the page is still usable.
     */
    private static void handleNativeLoadFailure(String message, VivoAdError error) {
        UnityPlayerActivity activity = SdkTool.getHostActivity();
        String fallbackInterstitialAdId;
        synchronized (sNativeLock) {
            updateNativeFailureBlockLocked(error);
            fallbackInterstitialAdId = sNativeFallbackInterstitialAdId;
            clearNativeStateLocked(true);
        }
        if (!TextUtils.isEmpty(message)) {
            Log.i(TAG, message);
        }
        if (TextUtils.isEmpty(fallbackInterstitialAdId)
                || activity == null
                || SdkTool.isActivityUnavailable(activity)) {
            return;
        }
        activity.runOnUiThread(() -> requestInterstitialAd(activity, fallbackInterstitialAdId, false));
    }

    /**
     * Same cleanup as resetNativeState; the two differ only in name.
     */
    private static void hideNativeAd(String message) {
        synchronized (sNativeLock) {
            clearNativeStateLocked(true);
        }
        if (!TextUtils.isEmpty(message)) {
            Log.i(TAG, message);
        }
    }

    private static void resetNativeState(String message) {
        synchronized (sNativeLock) {
            clearNativeStateLocked(true);
        }
        if (!TextUtils.isEmpty(message)) {
            Log.i(TAG, message);
        }
    }

    /**
     * Drops the instance without calling a destroy method on it, removes the overlay when asked,
     * and destroys the view while the lock is still held. Cooldown deadline and last error are
     * deliberately left alone.
     */
    private static void clearNativeStateLocked(boolean removeFromHost) {
        sNativeAd = null;
        sNativeAdId = null;
        VivoNativeExpressView view = sNativeView;
        sNativeView = null;
        sNativeLoading = false;
        sNativeShowing = false;
        sNativeFallbackInterstitialAdId = null;
        if (removeFromHost) {
            removeNativeOverlayLocked();
        }
        destroyNativeView(view);
    }

    /**
     * The overlay reference is cleared whether or not it still had a parent.
     */
    private static void removeNativeOverlayLocked() {
        FrameLayout overlay = sNativeOverlay;
        if (overlay != null) {
            ViewParent parent = overlay.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(sNativeOverlay);
            }
            sNativeOverlay = null;
        }
    }

    /**
     * Exceptions from detaching or destroying are logged and swallowed so the clear paths always
     * finish.
     */
    private static void destroyNativeView(VivoNativeExpressView view) {
        if (view == null) {
            return;
        }
        try {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            view.destroy();
        } catch (Exception exception) {
            Log.w(TAG, "原生模板广告销毁异常", exception);
        }
    }

    /**
     * Expired deadlines are reset to zero and return null. Seconds round up: 1500 ms left gives
     * (1500+999)/1000 = 2 s, 1000 ms gives 1 s.
     */
    private static String getNativeRequestBlockMessage() {
        synchronized (sNativeLock) {
            long remainingMs = sNativeBlockedUntilMs - System.currentTimeMillis();
            if (remainingMs <= 0L) {
                sNativeBlockedUntilMs = 0L;
                return null;
            }
            long seconds = (remainingMs + 999L) / 1000L;
            String suffix = sNativeLastErrorCode > 0 ? "，上次错误码" + sNativeLastErrorCode : "";
            if (!TextUtils.isEmpty(sNativeLastErrorMsg)) {
                suffix += "：" + sNativeLastErrorMsg;
            }
            return "原生模板广告处于冷却中" + suffix + "，剩余" + seconds + "秒";
        }
    }

    /**
     * A null error, as on the exception paths, leaves the cooldown untouched. Math.max keeps a
     * longer block: with 100 s left of a no-fill block, a too-frequent error adding 60 s leaves
     * 100 s.
     */
    private static void updateNativeFailureBlockLocked(VivoAdError error) {
        if (error == null) {
            return;
        }
        int code = error.getCode();
        sNativeLastErrorCode = code;
        sNativeLastErrorMsg = error.getMsg();
        long cooldownMs = getNativeFailureCooldownMs(code);
        if (cooldownMs > 0L) {
            sNativeBlockedUntilMs = Math.max(sNativeBlockedUntilMs,
                    System.currentTimeMillis() + cooldownMs);
        }
    }

    /**
     * Only the too-frequent code and the four no-fill codes listed here start a native cooldown;
     * every other code returns 0, meaning none.
     */
    private static long getNativeFailureCooldownMs(int code) {
        if (code == VIVO_ERROR_AD_TOO_FREQUENT) {
            return NATIVE_TOO_FREQUENT_COOLDOWN_MS;
        }
        if (code == VIVO_ERROR_NO_AD
                || code == VIVO_ERROR_NO_MATERIAL
                || code == VIVO_ERROR_TEMP_NO_AD
                || code == VIVO_ERROR_TEMP_NO_AD_RETRY) {
            return NATIVE_NO_FILL_COOLDOWN_MS;
        }
        return 0L;
    }

    /**
     * Builds "code, message, details" text for logs; empty parts are skipped by appendAdErrorPart.
     */
    private static String buildNativeErrorMessage(VivoAdError error) {
        if (error == null) {
            return "未知错误";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("错误码=").append(error.getCode());
        appendAdErrorPart(builder, "错误信息", error.getMsg());
        appendAdErrorPart(builder, "详情", error.toString());
        return builder.toString();
    }

    private static void appendAdErrorPart(StringBuilder builder, String label, String value) {
        if (builder == null || TextUtils.isEmpty(value)) {
            return;
        }
        builder.append("，").append(label).append("=").append(value);
    }

    /**
     * Screen width in dp minus 32, clamped to 240..320. Example: 1080 px at density 3.0 is 360 dp,
     * 360-32 = 328, capped to 320; 720 px at density 2.75 rounds to 262 dp, 262-32 = 230, raised
     * to 240.
     */
    private static int getNativeExpressWidthDp(Context context) {
        if (context == null) {
            return 320;
        }
        float density = context.getResources().getDisplayMetrics().density;
        if (density <= 0f) {
            return 320;
        }
        int screenWidthDp = Math.round(context.getResources().getDisplayMetrics().widthPixels / density);
        return Math.min(320, Math.max(240, screenWidthDp - 32));
    }

    /**
     * Rounds dp times density; without a context the dp value is returned unchanged.
     */
    private static int dpToPx(Context context, int dp) {
        if (context == null) {
            return dp;
        }
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Shared by user requests and preloads. Under the lock it decides one of three outcomes: show
     * an already-ready ad, start a new load, or attach to a load in flight. Only user requests owe
     * a result callback, so preload failures stay silent.
     */
    private static void requestRewardAd(UnityPlayerActivity activity, boolean preload) {
        String adId = Constant.RewardId;
        UnifiedVivoRewardVideoAd adToUse = null;
        long requestId = 0L;
        boolean useReady = false;
        boolean requestNow = false;
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            Log.w(TAG, "激励视频广告请求取消：当前页面不可用");
            if (!preload) {
                SdkTool.notifyRewardResult(false, "激励视频广告请求取消：当前页面不可用");
            }
            return;
        }
        Log.i(TAG, preload ? "激励视频广告预加载id：" + adId : "激励视频广告id：" + adId);

        synchronized (sRewardLock) {
            // Repeats the LoadRewardAds busy checks, since a preload-driven state change may have
            // happened after that call returned.
            if (!preload && sRewardLoading && !sRewardPreloading) {
                Log.w(TAG, "激励视频广告展示失败：广告正在请求中");
                SdkTool.notifyRewardResult(false, "激励视频广告展示失败：广告正在请求中");
                return;
            }
            if (!preload && sRewardShowing) {
                Log.w(TAG, "激励视频广告展示失败：当前已有广告在展示");
                SdkTool.notifyRewardResult(false, "激励视频广告展示失败：当前已有广告在展示");
                return;
            }

            // A cached instance made for another ID is discarded; after a reset sRewardAdId is
            // null, so this also runs on already-empty state, where it changes nothing.
            if (!TextUtils.equals(sRewardAdId, adId)) {
                clearRewardStateLocked();
            }
            // A preload never disturbs an instance that is loading, ready or showing.
            if (preload && sRewardAd != null && (sRewardLoading || sRewardReady || sRewardShowing)) {
                Log.i(TAG, "激励视频广告已在加载或缓存，跳过预加载");
                return;
            }
            // An idle instance that is not loading, ready or showing is discarded so a fresh
            // instance and request ID are created.
            if (sRewardAd != null && !sRewardLoading && !sRewardReady && !sRewardShowing) {
                clearRewardStateLocked();
            }
            // The request ID advances before the instance is built so its listeners capture the
            // new value; callbacks from older instances then fail the ID check.
            if (sRewardAd == null) {
                sRewardRequestId++;
                requestId = sRewardRequestId;
                try {
                    sRewardAd = createRewardAd(activity, adId, requestId);
                } catch (Exception exception) {
                    Log.w(TAG, "激励视频广告创建异常", exception);
                    clearRewardStateLocked();
                    if (!preload) {
                        SdkTool.notifyRewardResult(false, "激励视频广告创建异常，请稍后重试");
                    }
                    return;
                }
                sRewardAdId = adId;
            } else {
                requestId = sRewardRequestId;
            }

            // A user request arriving while a preload runs switches the request to show-on-ready
            // with a pending callback, so the in-flight load is adopted and shown automatically
            // when ready.
            if (preload) {
                sRewardShowOnReady = false;
                sRewardVerified = false;
                sRewardCallbackPending = false;
                sRewardCallbackSent = false;
                sRewardActive = true;
                sRewardPreloading = true;
            } else {
                sRewardShowOnReady = true;
                sRewardVerified = false;
                sRewardCallbackPending = true;
                sRewardCallbackSent = false;
                sRewardActive = true;
                sRewardPreloading = false;
            }
            adToUse = sRewardAd;
            // Only a user request finding a ready ad that is not yet showing reuses it; otherwise
            // a load starts only when nothing is loading, ready or showing.
            if (preload || !sRewardReady || sRewardShowing) {
                if (!sRewardLoading && !sRewardReady && !sRewardShowing) {
                    sRewardLoading = true;
                    requestNow = true;
                }
            } else {
                useReady = true;
            }
            // Joining an in-flight load restarts the 30 s load timeout from the moment of the user
            // request, since scheduling cancels the previous timer.
            if (requestNow || (!preload && sRewardLoading)) {
                scheduleRewardTimeoutLocked(requestId, REWARD_LOAD_TIMEOUT_MS, "激励视频广告请求超时，请稍后重试");
            }
        }

        // Runs after the lock is released; showReadyRewardAd takes it again and repeats its own
        // checks.
        if (useReady) {
            Log.i(TAG, "复用已预加载的激励视频广告");
            showReadyRewardAd(requestId);
            return;
        }
        if (requestNow) {
            Log.i(TAG, preload ? "开始预加载激励视频广告" : "开始加载激励视频广告");
            try {
                // A synchronous load exception goes through handleRewardFailure with the new
                // request ID.
                adToUse.loadAd();
            } catch (Exception exception) {
                Log.w(TAG, "激励视频广告加载异常", exception);
                handleRewardFailure(requestId, "激励视频广告加载异常，请稍后重试");
            }
            return;
        }
        Log.i(TAG, preload
                ? "激励视频广告正在预加载"
                : "激励视频广告正在加载，等待回调自动展示");
    }

    /**
     * Silent preload used after an ad closes: any unmet condition or an active cooldown just
     * returns, and the cooldown check passes false so no toast appears. The click guard does not
     * apply here.
     */
    public static void preloadRewardAd(UnityPlayerActivity activity) {
        if (activity == null
                || SdkTool.isActivityUnavailable(activity)
                || TextUtils.isEmpty(Constant.RewardId)) {
            return;
        }
        if (!SdkTool.sAdsInitialized) {
            return;
        }
        String blockMessage = getRewardRequestBlockMessage(false);
        if (!TextUtils.isEmpty(blockMessage)) {
            Log.i(TAG, "激励视频广告预加载跳过：" + blockMessage);
            return;
        }
        activity.runOnUiThread(() -> requestRewardAd(activity, true));
    }

    /**
     * Both listeners capture requestId, which is how stale callbacks are recognized later.
     */
    private static UnifiedVivoRewardVideoAd createRewardAd(
            UnityPlayerActivity activity, String adId, long requestId) {
        AdParams adParams = new AdParams.Builder(adId).build();
        UnifiedVivoRewardVideoAd rewardAd = new UnifiedVivoRewardVideoAd(
                activity, adParams, createRewardAdListener(requestId));
        rewardAd.setMediaListener(createRewardMediaListener(requestId));
        return rewardAd;
    }

    /**
     * showAd runs on the UI thread only if the request is still current, since a timeout or reset
     * may clear state between posting and running.
     */
    private static void showRewardAd(
            UnityPlayerActivity activity, UnifiedVivoRewardVideoAd rewardAd, long requestId) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            handleRewardFailure(requestId, "激励视频广告展示失败：当前页面不可用");
            return;
        }
        if (rewardAd == null) {
            handleRewardFailure(requestId, "激励视频广告实例为空，取消展示");
            return;
        }
        activity.runOnUiThread(() -> {
            if (!isCurrentRewardRequest(requestId)) {
                Log.i(TAG, "忽略过期激励视频广告展示请求：" + requestId);
                return;
            }
            try {
                rewardAd.showAd(activity);
                Log.i(TAG, "激励视频广告开始展示");
            } catch (Exception exception) {
                Log.w(TAG, "激励视频广告展示异常", exception);
                handleRewardFailure(requestId, "激励视频广告展示异常，请稍后重试");
            }
        });
    }

    /**
     * Moves the ad from ready to showing under the lock so only one caller can show it, and only
     * when a user request is waiting. The show timeout replaces any load timeout still armed.
     */
    private static void showReadyRewardAd(long requestId) {
        UnityPlayerActivity activity = SdkTool.getHostActivity();
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            handleRewardFailure(requestId, "激励视频广告展示失败：当前页面不可用");
            return;
        }

        UnifiedVivoRewardVideoAd rewardAd;
        synchronized (sRewardLock) {
            if (requestId != sRewardRequestId
                    || sRewardAd == null
                    || !sRewardReady
                    || sRewardShowing
                    || !sRewardShowOnReady) {
                return;
            }
            rewardAd = sRewardAd;
            sRewardReady = false;
            sRewardShowing = true;
            sRewardShowOnReady = false;
            scheduleRewardTimeoutLocked(requestId, REWARD_SHOW_TIMEOUT_MS, "激励视频广告展示超时，请稍后重试");
        }
        showRewardAd(activity, rewardAd, requestId);
    }

    /**
     * State is cleared only when the ID is current; a stale failure just logs. A callback goes out
     * only if one is owed and unsent, and if the reward was already verified it reports success,
     * so a play error after verification still pays out. The toast appears only on a real failure.
     */
    private static void handleRewardFailure(long requestId, String message) {
        boolean notifyNow = false;
        boolean verified = false;
        synchronized (sRewardLock) {
            if (requestId == sRewardRequestId) {
                verified = sRewardVerified;
                notifyNow = sRewardCallbackPending && !sRewardCallbackSent;
                clearRewardStateLocked();
            }
        }
        if (!TextUtils.isEmpty(message)) {
            Log.i(TAG, message);
        }
        if (notifyNow) {
            String finalMessage = verified ? "激励视频广告播放完成" : message;
            if (!verified) {
                showRewardFailureToast(message);
            }
            SdkTool.notifyRewardResult(verified, finalMessage);
        }
    }

    private static void showRewardFailureToast(String message) {
        UnityPlayerActivity activity = SdkTool.getHostActivity();
        if (activity == null || SdkTool.isActivityUnavailable(activity)
                || TextUtils.isEmpty(message)) {
            return;
        }
        activity.runOnUiThread(() ->
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Passes the error code and message to ChannelHelper, records a cooldown for the current
     * request only, and swaps in the no-fill text for no-fill codes. The preload flag is read
     * before handleRewardFailure clears it.
     */
    private static void handleRewardLoadFailure(long requestId, String message, VivoAdError error) {
        boolean preloadFailure = false;
        if (error != null) {
            ChannelHelper.retryAdInitializationAfterRequestFailure(error.getCode(), error.getMsg());
        }
        synchronized (sRewardLock) {
            if (requestId == sRewardRequestId) {
                preloadFailure = sRewardPreloading;
                updateRewardFailureBlockLocked(error, preloadFailure);
            }
        }
        handleRewardFailure(requestId, buildRewardFailureUserMessage(error, message));
    }

    /**
     * Verification is sticky and the callback is sent at most once; sending it also cancels the
     * timeout. onRewardVerify passes clearState false so the instance survives until close, while
     * onAdClose passes true. Returns whether this call sent the callback.
     */
    private static boolean finishRewardRequest(
            long requestId, boolean verify, String message, boolean clearState) {
        boolean notifyNow = false;
        synchronized (sRewardLock) {
            if (requestId != sRewardRequestId || !sRewardActive) {
                return false;
            }
            sRewardVerified = sRewardVerified || verify;
            if (sRewardCallbackPending && !sRewardCallbackSent) {
                sRewardCallbackSent = true;
                notifyNow = true;
                cancelRewardTimeoutLocked();
            }
            if (clearState) {
                clearRewardStateLocked();
            }
        }
        if (notifyNow) {
            SdkTool.notifyRewardResult(verify, message);
        }
        return notifyNow;
    }

    /**
     * Like handleRewardFailure but with no request ID check and no toast; used on host destroy.
     */
    private static void resetRewardState(String message) {
        boolean notifyNow;
        boolean verified;
        synchronized (sRewardLock) {
            notifyNow = sRewardCallbackPending && !sRewardCallbackSent;
            verified = sRewardVerified;
            clearRewardStateLocked();
        }
        if (!TextUtils.isEmpty(message)) {
            Log.i(TAG, message);
        }
        if (notifyNow) {
            String callbackMessage = verified ? "激励视频广告播放完成" : message;
            SdkTool.notifyRewardResult(verified, callbackMessage);
        }
    }

    private static boolean isCurrentRewardRequest(long requestId) {
        synchronized (sRewardLock) {
            return requestId == sRewardRequestId && sRewardActive;
        }
    }

    /**
     * The timeout is cancelled first so it cannot fire against cleared state. sRewardRequestId is
     * not reset, so IDs keep increasing and sRewardActive false marks earlier callbacks stale;
     * cooldown fields and the click-guard stamp survive the clear.
     */
    private static void clearRewardStateLocked() {
        cancelRewardTimeoutLocked();
        UnifiedVivoRewardVideoAd rewardAd = sRewardAd;
        sRewardAd = null;
        if (rewardAd != null) {
            try {
                rewardAd.destroy();
            } catch (Exception exception) {
                Log.w(TAG, "激励视频广告销毁异常", exception);
            }
        }
        sRewardAdId = null;
        sRewardLoading = false;
        sRewardPreloading = false;
        sRewardReady = false;
        sRewardShowing = false;
        sRewardShowOnReady = false;
        sRewardVerified = false;
        sRewardCallbackPending = false;
        sRewardCallbackSent = false;
        sRewardActive = false;
    }

    /**
     * The runnable captures requestId, so a timeout that slips past cancellation is ignored by the
     * ID check in handleRewardFailure.
     */
    private static void scheduleRewardTimeoutLocked(long requestId, long delayMs, String message) {
        cancelRewardTimeoutLocked();
        sRewardTimeoutRunnable = () -> handleRewardFailure(requestId, message);
        sMainHandler.postDelayed(sRewardTimeoutRunnable, delayMs);
    }

    private static void cancelRewardTimeoutLocked() {
        if (sRewardTimeoutRunnable == null) {
            return;
        }
        sMainHandler.removeCallbacks(sRewardTimeoutRunnable);
        sRewardTimeoutRunnable = null;
    }

    private static String getRewardRequestBlockMessage() {
        return getRewardRequestBlockMessage(true);
    }

    /**
     * The toast text is the fixed no-fill message whatever error started the block; preloads pass
     * false to stay silent.
     */
    private static String getRewardRequestBlockMessage(boolean showToast) {
        synchronized (sRewardLock) {
            long remainingMs = sRewardBlockedUntilMs - System.currentTimeMillis();
            if (remainingMs <= 0L) {
                sRewardBlockedUntilMs = 0L;
                return null;
            }
            long seconds = (remainingMs + 999L) / 1000L;
            String suffix = sRewardLastErrorCode > 0 ? "，上次错误码" + sRewardLastErrorCode : "";
            if (!TextUtils.isEmpty(sRewardLastErrorMsg)) {
                suffix += "：" + sRewardLastErrorMsg;
            }
            String message = "激励视频广告处于冷却中" + suffix + "，剩余" + seconds + "秒";
            if (showToast) {
                showRewardFailureToast(MSG_REWARD_NO_FILL);
            }
            return message;
        }
    }

    private static String buildRewardFailureUserMessage(VivoAdError error, String message) {
        if (error != null && isRewardNoFillError(error.getCode())) {
            return MSG_REWARD_NO_FILL;
        }
        return message;
    }

    /**
     * The last error is always recorded, but a no-fill during a preload starts no cooldown, so a
     * user tap can still try right away.
     */
    private static void updateRewardFailureBlockLocked(VivoAdError error, boolean preloading) {
        if (error == null) {
            return;
        }
        int code = error.getCode();
        sRewardLastErrorCode = code;
        sRewardLastErrorMsg = error.getMsg();
        if (preloading && isRewardNoFillError(code)) {
            return;
        }
        long cooldownMs = getRewardFailureCooldownMs(code);
        if (cooldownMs > 0L) {
            sRewardBlockedUntilMs = Math.max(sRewardBlockedUntilMs,
                    System.currentTimeMillis() + cooldownMs);
        }
    }

    /**
     * Too-frequent gives 60 s, VIVO_ERROR_NO_FILL_RETRY its own 30 s, the other no-fill codes 120
     * s, and the expired, unavailable, render and play-error codes 30 s; anything else returns 0,
     * meaning no cooldown.
     */
    private static long getRewardFailureCooldownMs(int code) {
        if (code == VIVO_ERROR_AD_TOO_FREQUENT) {
            return REWARD_TOO_FREQUENT_COOLDOWN_MS;
        }
        if (code == VIVO_ERROR_NO_FILL_RETRY) {
            return REWARD_NO_FILL_RETRY_COOLDOWN_MS;
        }
        if (code == VIVO_ERROR_NO_AD
                || code == VIVO_ERROR_NO_MATERIAL
                || code == VIVO_ERROR_TEMP_NO_AD
                || code == VIVO_ERROR_TEMP_NO_AD_RETRY
                || code == VIVO_ERROR_TEMP_NO_AD_RETRY_LATER) {
            return REWARD_NO_FILL_COOLDOWN_MS;
        }
        if (code == VIVO_ERROR_AD_EXPIRED
                || code == VIVO_ERROR_VIDEO_PLAY_ERROR
                || code == VIVO_ERROR_VIDEO_PLAY_ERROR_RETRY
                || code == VIVO_ERROR_VIDEO_PLAY_ERROR_RETRY_AGAIN
                || code == VIVO_ERROR_AD_UNAVAILABLE
                || code == VIVO_ERROR_REWARD_RENDER_ERROR) {
            return REWARD_PLAY_ERROR_COOLDOWN_MS;
        }
        return 0L;
    }

    /**
     * Decides both the no-fill user message and the preload exemption from cooldown.
     */
    private static boolean isRewardNoFillError(int code) {
        return code == VIVO_ERROR_NO_FILL_RETRY
                || code == VIVO_ERROR_NO_AD
                || code == VIVO_ERROR_NO_MATERIAL
                || code == VIVO_ERROR_TEMP_NO_AD
                || code == VIVO_ERROR_TEMP_NO_AD_RETRY
                || code == VIVO_ERROR_TEMP_NO_AD_RETRY_LATER;
    }

    /**
     * Same format as buildNativeErrorMessage, used in reward logs.
     */
    private static String buildRewardErrorMessage(VivoAdError error) {
        if (error == null) {
            return "未知错误";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("错误码=").append(error.getCode());
        appendAdErrorPart(builder, "错误信息", error.getMsg());
        appendAdErrorPart(builder, "详情", error.toString());
        return builder.toString();
    }

    /**
     * A changed ID clears state but keeps the container. Visibility and position are set after
     * that clear because the clear resets them. A cached view is attached at once; otherwise the
     * first call loads, and later calls during the load only update position and visibility, which
     * onAdReady then applies.
     */
    private static void requestBannerAd(
            UnityPlayerActivity activity, SdkTool.AdStateRequest request) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            Log.w(TAG, "Banner广告请求取消：当前页面不可用");
            return;
        }
        Log.i(TAG, "Banner广告id：" + request.adId);

        View viewToShow = null;
        String positionToShow = BANNER_POSITION_BOTTOM;
        boolean shouldLoad = false;
        UnifiedVivoBannerAd adToLoad = null;
        synchronized (sBannerLock) {
            if (!TextUtils.equals(sBannerAdId, request.adId)) {
                clearBannerStateLocked(false);
            }
            sBannerVisible = true;
            sBannerPosition = request.position;
            if (sBannerView != null) {
                viewToShow = sBannerView;
                positionToShow = sBannerPosition;
            } else {
                if (sBannerAd == null) {
                    sBannerAd = createBannerAd(activity, request.adId);
                    sBannerAdId = request.adId;
                }
                adToLoad = sBannerAd;
                if (!sBannerLoading) {
                    sBannerLoading = true;
                    shouldLoad = true;
                }
            }
        }

        if (viewToShow != null) {
            attachBannerView(activity, viewToShow, positionToShow);
            return;
        }
        if (shouldLoad) {
            Log.i(TAG, "开始加载Banner广告");
            try {
                adToLoad.loadAd();
            } catch (Exception exception) {
                Log.w(TAG, "Banner广告加载异常", exception);
                // A synchronous load exception drops the state and removes the container.
                resetBannerState("Banner广告加载异常，清理缓存");
            }
            return;
        }
        Log.i(TAG, "Banner广告正在加载，等待回调自动展示");
    }

    private static UnifiedVivoBannerAd createBannerAd(UnityPlayerActivity activity, String adId) {
        AdParams adParams = new AdParams.Builder(adId).build();
        return new UnifiedVivoBannerAd(activity, adParams, sBannerAdListener);
    }

    /**
     * Only the container is emptied; the instance and view stay cached, so the next ShowBanner
     * reattaches sBannerView without loading.
     */
    private static void hideBannerAd() {
        synchronized (sBannerLock) {
            sBannerVisible = false;
            if (sBannerContainer != null) {
                sBannerContainer.removeAllViews();
                sBannerContainer.setVisibility(View.GONE);
            }
        }
        Log.i(TAG, "Banner广告已隐藏");
    }

    /**
     * Detaches the view from any earlier parent, replaces whatever the container held, and aligns
     * it by position.
     */
    private static void attachBannerView(UnityPlayerActivity activity, View view, String position) {
        if (activity == null || SdkTool.isActivityUnavailable(activity) || view == null) {
            return;
        }
        FrameLayout container = ensureBannerContainer(activity, position);
        if (container == null) {
            Log.w(TAG, "Banner广告展示失败：未获取到根容器");
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        container.removeAllViews();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = resolveBannerGravity(position);
        container.addView(view, layoutParams);
        container.setVisibility(View.VISIBLE);
        Log.i(TAG, "Banner广告已展示");
    }

    /**
     * One container is created and reused across calls; if the content view has changed it is
     * moved there, otherwise only its gravity is updated for the new position. Width matches the
     * parent and height wraps the banner.
     */
    private static FrameLayout ensureBannerContainer(
            UnityPlayerActivity activity, String position) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        if (contentView == null) {
            return null;
        }
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = resolveBannerGravity(position);
        if (sBannerContainer == null) {
            sBannerContainer = new FrameLayout(activity);
            sBannerContainer.setClipChildren(false);
            sBannerContainer.setClipToPadding(false);
            contentView.addView(sBannerContainer, containerParams);
        } else {
            ViewParent parent = sBannerContainer.getParent();
            if (parent != contentView) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(sBannerContainer);
                }
                contentView.addView(sBannerContainer, containerParams);
            } else {
                sBannerContainer.setLayoutParams(containerParams);
            }
        }
        return sBannerContainer;
    }

    /**
     * Any value other than the top string aligns to the bottom.
     */
    private static int resolveBannerGravity(String position) {
        return TextUtils.equals(BANNER_POSITION_TOP, position)
                ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Full cleanup, including removing the container from the layout so the next attach builds a
     * new one.
     */
    private static void resetBannerState(String message) {
        synchronized (sBannerLock) {
            clearBannerStateLocked(true);
        }
        if (!TextUtils.isEmpty(message)) {
            Log.i(TAG, message);
        }
    }

    /**
     * removeContainer false keeps the emptied, hidden container attached for reuse, as in an ID
     * change.
     */
    private static void clearBannerStateLocked(boolean removeContainer) {
        UnifiedVivoBannerAd ad = sBannerAd;
        sBannerAd = null;
        if (ad != null) {
            try {
                ad.destroy();
            } catch (Exception exception) {
                Log.w(TAG, "Banner广告销毁异常", exception);
            }
        }
        sBannerAdId = null;
        sBannerView = null;
        sBannerLoading = false;
        sBannerVisible = false;
        sBannerPosition = BANNER_POSITION_BOTTOM;
        if (sBannerContainer != null) {
            sBannerContainer.removeAllViews();
            sBannerContainer.setVisibility(View.GONE);
            if (removeContainer) {
                ViewParent parent = sBannerContainer.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(sBannerContainer);
                }
                sBannerContainer = null;
            }
        }
    }

    /**
     * Defaults: show, bottom, the given ad ID, wuchu and preloadOnly false. A non-JSON string is
     * decoded by SdkTool.decodeParam and used as the ad ID unless it decodes to empty. JSON
     * supplies only isShowBanner, bannerPosition and wuchu, so the ad ID stays the default.
     */
    private static SdkTool.AdStateRequest parseAdStateRequest(String parameter, String defaultAdId) {
        SdkTool.AdStateRequest request = new SdkTool.AdStateRequest();
        request.isShow = true;
        request.position = BANNER_POSITION_BOTTOM;
        request.adId = defaultAdId;
        request.wuchu = false;
        request.preloadOnly = false;
        if (TextUtils.isEmpty(parameter)) {
            return request;
        }
        String trimmed = parameter.trim();
        if (!trimmed.startsWith("{")) {
            String decoded = SdkTool.decodeParam(trimmed);
            if (!TextUtils.isEmpty(decoded)) {
                request.adId = decoded;
            }
            return request;
        }
        try {
            JSONObject obj = new JSONObject(trimmed);
            request.isShow = obj.optBoolean("isShowBanner", true);
            request.position = normalizeBannerPosition(obj.optString("bannerPosition"));
            request.wuchu = obj.optBoolean("wuchu", false);
        } catch (JSONException exception) {
            Log.w(TAG, "Banner参数解析失败，使用默认参数", exception);
        }
        return request;
    }

    /**
     * Picks a key list by comparing the default against each Constant ID in order, so if two
     * Constant IDs hold the same string the earlier branch wins. Returns null when no key has a
     * value.
     */
    private static String resolveJsonAdId(JSONObject obj, String defaultAdId) {
        if (obj == null) {
            return null;
        }
        if (TextUtils.equals(defaultAdId, Constant.RewardId)) {
            return firstNonEmptyJsonString(obj, "rewardAdId", "rewardId", "RewardId", "adId");
        }
        if (TextUtils.equals(defaultAdId, Constant.BannerId)) {
            return firstNonEmptyJsonString(obj, "bannerAdId", "bannerId", "BannerId", "adId");
        }
        if (TextUtils.equals(defaultAdId, Constant.NativeId)) {
            return firstNonEmptyJsonString(obj, "nativeAdId", "nativeId", "NativeId");
        }
        if (TextUtils.equals(defaultAdId, Constant.InterstitialtId)) {
            return firstNonEmptyJsonString(obj, "interstitialAdId", "interstitialId", "InterstitialId");
        }
        return firstNonEmptyJsonString(obj, "adId");
    }

    /**
     * org.json optString returns an empty string for a missing key, so missing keys are skipped
     * like empty ones.
     */
    private static String firstNonEmptyJsonString(JSONObject obj, String... keys) {
        if (obj == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            String value = obj.optString(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    private static String normalizeBannerPosition(String position) {
        return TextUtils.equals(BANNER_POSITION_TOP, position)
                ? BANNER_POSITION_TOP
                : BANNER_POSITION_BOTTOM;
    }

    /**
     * A preload leaves the show-on-ready flag as it is, so a ready ad stays cached until a flow
     * request asks for it.
     */
    public static void preloadInterstitialAd(UnityPlayerActivity activity, String adId) {
        if (activity == null || SdkTool.isActivityUnavailable(activity) || TextUtils.isEmpty(adId)) {
            return;
        }
        activity.runOnUiThread(() -> requestInterstitialAd(activity, adId, true));
    }

    /**
     * A changed ID clears state, a missing instance is created, and a non-preload request asks to
     * be shown. A ready ad is shown at once; otherwise a load starts only if none is running, and
     * its onAdReady shows it when a request is waiting.
     */
    private static void requestInterstitialAd(UnityPlayerActivity activity, String adId, boolean preload) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            Log.w(TAG, "插屏广告请求取消：当前页面不可用");
            return;
        }
        Log.w(TAG, "插屏广告id：" + adId);

        UnifiedVivoInterstitialAd adToUse = null;
        boolean showNow = false;
        boolean loadNow = false;
        synchronized (sInterstitialLock) {
            if (!TextUtils.equals(sInterstitialAdId, adId)) {
                clearInterstitialStateLocked();
            }
            if (sInterstitialAd == null) {
                sInterstitialAd = createInterstitialAd(activity, adId);
                sInterstitialAdId = adId;
            }

            if (!preload) {
                sInterstitialShowOnReady = true;
            }

            adToUse = sInterstitialAd;
            if (!preload && sInterstitialReady && !sInterstitialShowing) {
                sInterstitialReady = false;
                sInterstitialShowing = true;
                sInterstitialShowOnReady = false;
                showNow = true;
            } else if (!sInterstitialLoading) {
                sInterstitialLoading = true;
                loadNow = true;
            }
        }

        if (showNow) {
            showInterstitialAd(adToUse);
            return;
        }
        if (loadNow) {
            Log.i(TAG, preload ? "开始预加载插屏广告" : "开始加载插屏广告");
            try {
                adToUse.loadAd();
            } catch (Exception exception) {
                Log.w(TAG, "插屏广告加载异常", exception);
                resetInterstitialState("插屏广告加载异常，清理缓存");
            }
            return;
        }
        Log.i(TAG, preload
                ? "插屏广告正在加载，跳过重复预加载"
                : "插屏广告正在加载，等待回调自动展示");
    }

    /**
     * The shared interstitial listener drives all state changes for every instance.
     */
    private static UnifiedVivoInterstitialAd createInterstitialAd(
            UnityPlayerActivity activity, String adId) {
        AdParams adParams = new AdParams.Builder(adId).build();
        return new UnifiedVivoInterstitialAd(activity, adParams, sInterstitialAdListener);
    }

    /**
     * A synchronous show exception drops the state so the next request starts fresh.
     */
    private static void showInterstitialAd(UnifiedVivoInterstitialAd interstitialAd) {
        if (interstitialAd == null) {
            resetInterstitialState("插屏广告实例为空，取消展示");
            return;
        }
        try {
            interstitialAd.showAd();
            Log.i(TAG, "插屏广告开始展示");
        } catch (Exception exception) {
            Log.w(TAG, "插屏广告展示异常", exception);
            resetInterstitialState("插屏广告展示异常，清理缓存");
        }
    }

    /**
     * When the page is unavailable the ready ad is kept for a later call. The checks under the
     * lock let only one waiting request turn ready into showing.
     */
    private static void showReadyInterstitialAd() {
        UnityPlayerActivity activity = SdkTool.getHostActivity();
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            Log.w(TAG, "插屏广告已就绪，但当前页面不可用，保留缓存等待下次调用");
            return;
        }

        UnifiedVivoInterstitialAd interstitialAd;
        synchronized (sInterstitialLock) {
            if (sInterstitialAd == null || !sInterstitialReady || sInterstitialShowing
                    || !sInterstitialShowOnReady) {
                return;
            }
            interstitialAd = sInterstitialAd;
            sInterstitialReady = false;
            sInterstitialShowing = true;
            sInterstitialShowOnReady = false;
        }
        showInterstitialAd(interstitialAd);
    }

    private static void resetInterstitialState(String message) {
        synchronized (sInterstitialLock) {
            clearInterstitialStateLocked();
        }
        if (!TextUtils.isEmpty(message)) {
            Log.i(TAG, message);
        }
    }

    /**
     * Drops the instance reference without a destroy call; the close timestamp is kept so the
     * close cooldown still applies.
     */
    private static void clearInterstitialStateLocked() {
        sInterstitialAd = null;
        sInterstitialAdId = null;
        sInterstitialLoading = false;
        sInterstitialReady = false;
        sInterstitialShowing = false;
        sInterstitialShowOnReady = false;
    }

    /**
     * Every callback compares the captured requestId with the current one and sRewardActive, so
     * callbacks from a discarded instance change nothing.
     */
    private static UnifiedVivoRewardVideoAdListener createRewardAdListener(long requestId) {
        return new UnifiedVivoRewardVideoAdListener() {
            @Override
            public void onAdReady() {
                synchronized (sRewardLock) {
                    if (requestId != sRewardRequestId || !sRewardActive) {
                        Log.i(TAG, "忽略过期激励视频广告就绪回调：" + requestId);
                        return;
                    }
                    // A successful load lifts any cooldown and cancels the load timeout;
                    // showReadyRewardAd then shows the ad only if a user request is waiting,
                    // otherwise the preload stays ready.
                    sRewardLoading = false;
                    sRewardPreloading = false;
                    sRewardReady = true;
                    sRewardBlockedUntilMs = 0L;
                    sRewardLastErrorCode = 0;
                    sRewardLastErrorMsg = null;
                    cancelRewardTimeoutLocked();
                }
                Log.i(TAG, "激励视频广告已就绪");
                showReadyRewardAd(requestId);
            }

            @Override
            public void onAdFailed(VivoAdError error) {
                String message = buildRewardErrorMessage(error);
                Log.w(TAG, "激励视频广告加载失败：" + message);
                handleRewardLoadFailure(requestId, "激励视频广告加载失败，请稍后重试", error);
            }

            @Override
            public void onAdClick() {
                if (!isCurrentRewardRequest(requestId)) {
                    return;
                }
                Log.i(TAG, "激励视频广告被点击");
            }

            // Confirms the showing state; the show timeout keeps running until verification or
            // close cancels it.
            @Override
            public void onAdShow() {
                synchronized (sRewardLock) {
                    if (requestId != sRewardRequestId || !sRewardActive) {
                        Log.i(TAG, "忽略过期激励视频广告展示回调：" + requestId);
                        return;
                    }
                    sRewardLoading = false;
                    sRewardPreloading = false;
                    sRewardReady = false;
                    sRewardShowing = true;
                }
                Log.i(TAG, "激励视频广告已展示");
            }

            // Reports the result if still owed and clears state, then preloads the next reward ad.
            // For a preload that was never requested, nothing is owed, so this only clears.
            @Override
            public void onAdClose() {
                boolean verified;
                String message;
                synchronized (sRewardLock) {
                    if (requestId != sRewardRequestId || !sRewardActive) {
                        Log.i(TAG, "忽略过期激励视频广告关闭回调：" + requestId);
                        return;
                    }
                    verified = sRewardVerified;
                    message = verified
                            ? "激励视频广告已关闭，奖励校验通过"
                            : "激励视频广告已关闭，奖励校验未通过";
                }
                Log.i(TAG, message);
                finishRewardRequest(requestId, verified,
                        verified ? "激励视频广告播放完成" : "激励视频广告未完整播放", true);
                UnityPlayerActivity activity = SdkTool.getHostActivity();
                if (SdkTool.sAdsInitialized
                        && activity != null
                        && !SdkTool.isActivityUnavailable(activity)) {
                    preloadRewardAd(activity);
                }
            }

            // The success callback is sent as soon as the reward verifies, with state kept; the
            // later close finds the callback already sent and does not report again.
            @Override
            public void onRewardVerify() {
                synchronized (sRewardLock) {
                    if (requestId != sRewardRequestId || !sRewardActive) {
                        Log.i(TAG, "忽略过期激励视频广告奖励校验回调：" + requestId);
                        return;
                    }
                    sRewardVerified = true;
                }
                Log.i(TAG, "激励视频广告奖励校验通过");
                finishRewardRequest(requestId, true, "激励视频广告播放完成", false);
            }
        };
    }

    /**
     * Apart from onVideoError these callbacks only log; a play error goes through the load-failure
     * path, so the play-error cooldown applies and a verified reward still reports success.
     */
    private static MediaListener createRewardMediaListener(long requestId) {
        return new MediaListener() {
            @Override
            public void onVideoStart() {
                if (isCurrentRewardRequest(requestId)) {
                    Log.i(TAG, "激励视频广告视频开始播放");
                }
            }

            @Override
            public void onVideoPause() {
                if (isCurrentRewardRequest(requestId)) {
                    Log.i(TAG, "激励视频广告视频暂停");
                }
            }

            @Override
            public void onVideoPlay() {
                if (isCurrentRewardRequest(requestId)) {
                    Log.i(TAG, "激励视频广告视频播放中");
                }
            }

            @Override
            public void onVideoError(VivoAdError error) {
                if (!isCurrentRewardRequest(requestId)) {
                    return;
                }
                Log.w(TAG, "激励视频广告视频播放失败：" + buildRewardErrorMessage(error));
                handleRewardLoadFailure(requestId, "激励视频广告播放异常，请稍后重试", error);
            }

            @Override
            public void onVideoCompletion() {
                if (isCurrentRewardRequest(requestId)) {
                    Log.i(TAG, "激励视频广告视频播放完成");
                }
            }

            @Override
            public void onVideoCached() {
                if (isCurrentRewardRequest(requestId)) {
                    Log.i(TAG, "激励视频广告视频缓存完成");
                }
            }
        };
    }

    /**
     * Example: a call at t=0 is accepted and stamped; one at t=600 ms is refused without
     * restamping; one at t=1000 ms is accepted. A negative gap from a clock moved backwards is
     * accepted.
     */
    private static String checkRewardRequestFastClick() {
        synchronized (sRewardLock) {
            long currentTimeMs = System.currentTimeMillis();
            long elapsedMs = currentTimeMs - sRewardLastRequestTimeMs;
            if (elapsedMs >= 0L && elapsedMs < REWARD_CLICK_GUARD_MS) {
                return "激励视频广告点击过快，请稍后再试";
            }
            sRewardLastRequestTimeMs = currentTimeMs;
            return null;
        }
    }

    /**
     * wuchu true skips the close cooldown altogether.
     */
    private static String getInterstitialRequestBlockMessage(boolean ignoreCloseCooldown) {
        if (ignoreCloseCooldown) {
            return null;
        }
        synchronized (sInterstitialLock) {
            long remainingMs = getRemainingCooldownMs(sInterstitialLastCloseTimeMs);
            if (remainingMs <= 0L) {
                return null;
            }
            return buildCloseCooldownMessage("插屏", remainingMs);
        }
    }

    /**
     * A zero stamp means no close yet. Example: closed at T, now T+3500 ms gives 10000-3500 = 6500
     * ms left.
     */
    private static long getRemainingCooldownMs(long lastCloseTimeMs) {
        if (lastCloseTimeMs <= 0L) {
            return 0L;
        }
        long elapsedMs = System.currentTimeMillis() - lastCloseTimeMs;
        return Math.max(0L, AD_CLOSE_COOLDOWN_MS - elapsedMs);
    }

    /**
     * Seconds round up, so 6500 ms left shows 7.
     */
    private static String buildCloseCooldownMessage(String adName, long remainingMs) {
        long seconds = (remainingMs + 999L) / 1000L;
        return adName + "广告关闭后5秒内不得再次请求，剩余" + seconds + "秒";
    }

    /**
     * Clears every format; the reward reset also delivers any result still owed to the caller.
     */
    public static void onHostActivityDestroy() {
        resetNativeState("宿主页面销毁，清理原生模板广告缓存");
        resetRewardState("宿主页面销毁，清理激励视频广告缓存");
        resetInterstitialState("宿主页面销毁，清理插屏广告缓存");
        resetBannerState("宿主页面销毁，清理Banner广告缓存");
    }

    /**
     * Only a reward still marked as showing is cleared; a loading or ready reward is left alone.
     * The owed result is success if the reward verified, otherwise an interruption failure.
     */
    public static void onHostActivityResume() {
        boolean notifyNow = false;
        boolean verified = false;
        String message = null;
        synchronized (sRewardLock) {
            if (sRewardShowing) {
                Log.i(TAG, "检测到激励视频广告展示状态残留，页面恢复时强制重置");
                verified = sRewardVerified;
                notifyNow = sRewardCallbackPending && !sRewardCallbackSent;
                message = verified ? "激励视频广告播放完成" : "激励视频广告因切换后台被中断";
                clearRewardStateLocked();
            }
        }
        if (notifyNow) {
            SdkTool.notifyRewardResult(verified, message);
        }
    }
}
