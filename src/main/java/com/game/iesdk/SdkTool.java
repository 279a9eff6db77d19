/*
 * Bridges the game's script side and the Android host through static methods that mostly return
 * small JSON result strings built by buildResult. Entry points look up the current
 * UnityPlayerActivity through getHostActivity and return a failure result when it is missing,
 * while ad calls are handed to AdTool unchanged. The shared volatile flag sAdsInitialized is set
 * by markAdsInitialized and cleared by markAdsInitializeFailed, and interstitial and reward
 * preloading runs only while it is true, both at that moment and on each host resume. Reward
 * outcomes go back to Unity as a "1" or "0" message.
 */
package com.game.iesdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkTool {

    private static final String TAG = "SdkTool";
    /**
     * Both labels are prefixed to every log and result message that vibrate produces, so the short
     * and long paths report under distinct names.
     */
    private static final String ACTION_SHORT_VIBRATE = "短震";
    private static final String ACTION_LONG_VIBRATE = "长震";
    /**
     * Appended to failure messages whenever no usable host activity exists.
     */
    public static final String MSG_ACTIVITY_UNAVAILABLE = "当前页面不可用";

    // ==================== 静态初始化标记 ====================
    public static volatile boolean sAdsInitialized = false;

    /**
     * Only logs and never sets sAdsInitialized, so the flag stays false until markAdsInitialized
     * runs from a success callback.
     */
    public static synchronized void initAdsIfNeeded(Context context) {
        if (sAdsInitialized) {
            Log.i(TAG, "广告SDK已完成初始化标记");
            return;
        }
        if (context == null) {
            Log.w(TAG, "广告SDK初始化失败：上下文为空");
            return;
        }
        Log.i(TAG, "广告SDK初始化等待成功回调");
    }

    /**
     * Synchronized with the other two flag methods so checks and writes do not interleave, and the
     * early return means preloading runs once per false-to-true transition; after
     * markAdsInitializeFailed a new mark preloads again.
     */
    public static synchronized void markAdsInitialized() {
        if (sAdsInitialized) {
            Log.i(TAG, "广告SDK已完成初始化标记");
            return;
        }
        sAdsInitialized = true;
        Log.i(TAG, "广告SDK初始化标记完成");
        // Preloading is skipped when there is no current activity or it is finishing or destroyed;
        // onHostActivityResume will preload later once the flag is true.
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity != null && !isActivityUnavailable(activity)) {
            AdTool.preloadInterstitialAd(activity, Constant.InterstitialtId);
            AdTool.preloadRewardAd(activity);
        }
    }

    /**
     * Clears the flag even if it was set earlier, so later resumes stop preloading until
     * markAdsInitialized runs again.
     */
    public static synchronized void markAdsInitializeFailed(String message) {
        sAdsInitialized = false;
        Log.w(TAG, TextUtils.isEmpty(message) ? "广告SDK初始化失败" : message);
    }

    // ==================== 生命周期转发 ====================
    public static void onHostActivityDestroy(UnityPlayerActivity activity) {
        // A destroy from an activity that is no longer current is ignored, so AdTool is not torn
        // down while a newer instance is in use; with no current activity the event is still
        // forwarded.
        if (activity == null) return;
        UnityPlayerActivity currentActivity = UnityPlayerActivity.getCurrentActivity();
        if (currentActivity != null && currentActivity != activity) return;
        AdTool.onHostActivityDestroy();
    }

    public static void onHostActivityResume(UnityPlayerActivity activity) {
        if (activity == null) return;
        // The resume is forwarded to AdTool whatever the init state, but preloading also needs the
        // flag, which is read here without taking the class lock.
        AdTool.onHostActivityResume();
        if (sAdsInitialized && !isActivityUnavailable(activity)) {
            AdTool.preloadInterstitialAd(activity, Constant.InterstitialtId);
            AdTool.preloadRewardAd(activity);
        }
    }

    // ==================== JS 调用入口（内部委托给 AdTool） ====================
    /**
     * JS 调用入口，委托给 AdTool.LoadNativeAds
     */
    public static String LoadNativeAds(String value) {
        // These ad entry points return AdTool's result string as it is, without wrapping it in
        // buildResult.
        return AdTool.LoadNativeAds(value);
    }

    /**
     * JS 调用入口，委托给 AdTool.LoadRewardAds
     */
    public static String LoadRewardAds(String value) {
        return AdTool.LoadRewardAds(value);
    }

    /**
     * JS 调用入口，委托给 AdTool.LoadInterstitialAds
     */
    public static String LoadInterstitialAds(String value) {
        return AdTool.LoadInterstitialAds(value);
    }

    /**
     * JS 调用入口，委托给 AdTool.ShowBanner
     */
    public static String ShowBanner(String value) {
        return AdTool.ShowBanner(value);
    }

    /**
     * JS 调用入口 - 震动
     */
    public static String VibrationShort(String timeMs) {
        // The 50 ms default applies when timeMs is empty, not a number, or not positive.
        return vibrate(timeMs, 50, ACTION_SHORT_VIBRATE);
    }

    public static String VibrationLong(String timeMs) {
        // Same rules as the short vibration, with a 150 ms default.
        return vibrate(timeMs, 150, ACTION_LONG_VIBRATE);
    }

    // ==================== 静态工具方法 ====================
    public static String GetAppId(String channelType) {
        // Uses the package name as the app id, and returns "" when there is no host activity;
        // channelType is not read.
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null) return "";
        Log.i(TAG, activity.getPackageName() + "获取包名");
        return activity.getPackageName();
    }

    public static String GetOaId(String channelType) {
        return "";
    }

    public static String ShowToast(String message) {
        UnityPlayerActivity activity = getHostActivity();
        // Decoded before the activity check, so "hello%20world" becomes "hello world", and a "+"
        // also becomes a space.
        String msgText = decodeParam(message);
        if (activity == null) {
            return buildResult(false, false, "提示展示失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        if (TextUtils.isEmpty(msgText)) {
            return buildResult(false, false, "提示内容为空");
        }
        // The toast is posted to the UI thread, so success here means it was queued, not yet
        // shown.
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, msgText, Toast.LENGTH_SHORT).show();
            Log.i(TAG, "已显示提示：" + msgText);
        });
        return buildResult(true, false, "已显示提示");
    }

    public static String GetNativeConfig(String channelType) {
        try {
            UnityPlayerActivity activity = getHostActivity();
            // With no host activity this call throws a NullPointerException, which the catch below
            // turns into "{}", as it does any JSON or PackageManager failure.
            Log.i(TAG, activity.getPackageName() + "获取包名");
            JSONObject config = new JSONObject();
            config.put("softName", Constant.SoftName);
            config.put("softNum", Constant.SoftNum);
            config.put("companyName", Constant.CompanyName);
            config.put("companyEmail", Constant.CompanyEmail);
            config.put("packageName", activity.getPackageName());
            config.put("oaid", "");
            config.put("apkChannel", Constant.Channel);
            // The app's label as resolved by the PackageManager, not a value from Constant.
            config.put("weappName", activity.getApplicationContext()
                    .getApplicationInfo()
                    .loadLabel(activity.getPackageManager())
                    .toString());
            Log.i(TAG, "原生配置：" + config.toString());
            return config.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    public static String ExitGame(String channelType) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null) {
            return buildResult(false, false, "退出游戏失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        Log.d(TAG, "JS发起退出游戏");
        // The result only reports that the exit was started; what exitGame does happens in the
        // activity.
        activity.exitGame();
        return buildResult(true, false, "已发起退出流程");
    }

    public static String ShowPrivacy(String channelType) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null) {
            return buildResult(false, false, "隐私政策展示失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        // Built by plain concatenation of the Constant values with no encoding, so the email is
        // placed in the query exactly as stored.
        String privacyUrl = Constant.PrivacyUrl + Constant.CompanyName
                + "/privacy.html?email=" + Constant.CompanyEmail;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
        try {
            // Throws ActivityNotFoundException when no installed app can handle ACTION_VIEW for
            // this URI.
            activity.startActivity(intent);
            return buildResult(true, false, "已打开隐私政策");
        } catch (ActivityNotFoundException e) {
            // Posted to the UI thread like ShowToast's, since a toast needs a looper thread.
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, "显示隐私政策失败", Toast.LENGTH_SHORT).show());
            Log.w(TAG, "隐私政策页面打开失败", e);
            return buildResult(false, false, "隐私政策展示失败");
        }
    }

    public static String GetChannel(String channelType) {
        return Constant.Channel;
    }

    // ==================== 内部工具方法 ====================

    public static boolean isActivityUnavailable(Activity activity) {
        // isDestroyed exists only from API 17, so on older devices only isFinishing is checked;
        // null also counts as unavailable.
        return activity == null
                || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    public static UnityPlayerActivity getHostActivity() {
        // Only logs on null, so every caller must handle a null return itself.
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity == null) {
            Log.w(TAG, "当前未获取到游戏页面");
        }
        return activity;
    }

    // 向 Unity 回调激励视频结果，页面不可用时仍尝试发送
    public static void notifyRewardResult(boolean success, String message) {
        UnityPlayerActivity activity = getHostActivity();
        // The availability check only affects the log, because UnitySendMessage does not go
        // through this activity object.
        if (activity == null || isActivityUnavailable(activity)) {
            Log.w(TAG, "当前游戏页面不可用，仍尝试发送激励视频结果："
                    + (TextUtils.isEmpty(message) ? MSG_ACTIVITY_UNAVAILABLE : message));
        }
        String flag = success ? "1" : "0";
        try {
            // Sends "1" or "0" to the OnAdReward method of the WXCanvas object, and any exception
            // is logged rather than passed to the caller.
            UnityPlayer.UnitySendMessage("WXCanvas", "OnAdReward", flag);
            Log.i(TAG, "已回调 Unity OnAdReward, flag: " + flag);
        } catch (Exception e) {
            Log.e(TAG, "回调 Unity 失败: " + e.getMessage());
        }
    }

    /**
     * showAd is written under the key isReward and a null message becomes "", so buildResult(true,
     * false, null) gives success true, isReward false and an empty message.
     */
    public static String buildResult(boolean success, boolean showAd, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", success);
            result.put("isReward", showAd);
            result.put("message", message == null ? "" : message);
        } catch (JSONException e) {
            Log.w(TAG, "拼接返回结果失败", e);
            // The fallback leaves out the message, so no string escaping is needed to keep it
            // valid JSON.
            return "{\"success\":" + success
                    + ",\"isReward\":" + showAd
                    + ",\"message\":\"\"}";
        }
        return result.toString();
    }

    /**
     * 按 UTF-8 解码传入的参数，解码失败时使用原始参数。
     */
    public static String decodeParam(String value) {
        // Null becomes "", and other input is decoded and then trimmed, so "%20200" gives " 200"
        // and then "200"; a malformed escape such as "%zz" throws and the trimmed raw input is
        // used.
        if (value == null) return "";
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name()).trim();
        } catch (Exception e) {
            Log.w(TAG, "参数按UTF-8解码失败，改用原始参数", e);
            return value.trim();
        }
    }

    /**
     * Checks run in order: usable activity, vibrator service, hardware support, then the duration
     * is parsed, so an unusable device fails before any parsing.
     */
    private static String vibrate(String timeMs, long defaultMs, String actionName) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null || isActivityUnavailable(activity)) {
            return buildResult(false, false, actionName + "失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            Log.w(TAG, actionName + "失败：未获取到震动服务");
            return buildResult(false, false, actionName + "失败：设备不支持震动");
        }
        if (!vibrator.hasVibrator()) {
            Log.w(TAG, actionName + "失败：当前设备不支持震动");
            return buildResult(false, false, actionName + "失败：设备不支持震动");
        }
        long duration = defaultMs;
        String timeText = decodeParam(timeMs);
        if (!TextUtils.isEmpty(timeText)) {
            try {
                // "300" gives 300 ms, "0" or "-5" keeps the default with a warning, and "abc"
                // throws and also keeps the default.
                long parsedTime = Long.parseLong(timeText);
                if (parsedTime > 0) {
                    duration = parsedTime;
                } else {
                    Log.w(TAG, actionName + "时长无效，使用默认时长：" + timeText);
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, actionName + "时长解析失败，使用默认时长：" + timeText, e);
            }
        }
        try {
            // VibrationEffect needs API 26, so older devices use the long-only vibrate overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(duration);
            }
            Log.i(TAG, "已触发" + actionName + "，时长" + duration + "ms");
            return buildResult(true, false, "已触发" + actionName);
        } catch (Exception e) {
            Log.w(TAG, actionName + "失败", e);
            return buildResult(false, false, actionName + "失败：" + e.getMessage());
        }
    }

    /** 广告状态请求参数。 */
    public static final class AdStateRequest {
        /**
         * Public mutable fields: isShow, preloadOnly and wuchu start false, while adId and
         * position start null.
         */
        public String adId;
        public boolean isShow = false;
        public boolean preloadOnly = false;
        public boolean wuchu;
        public String position;
    }
}
