package com.game.iesdk;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.unionsdk.open.VivoUnionSDK;

/** The vivo channel's bridge between the game's Android side and the vivo SDKs. */
public class ChannelHelper {
    private static final String TAG = "ChannelHelper";
    // The ad SDK answers a request made before its init has succeeded with this code.
    private static final int VIVO_ERROR_SDK_NOT_INIT = 402110;

    /**
     * Set only by initAdSdk and kept, so a retry after a failed request runs the init again with
     * the same application.
     */
    private static Application sApplication;

    /**
     * The ads count as initialised only once the SDK's success callback arrives; a failure
     * leaves them unmarked.
     */
    public static void initAdSdk(Application application) {
        sApplication = application;
        Log.i(TAG, "开始初始化vivo广告SDK");
        VivoAdManager.getInstance().init(application, Constant.MediaId, new VInitCallback() {
            @Override
            public void suceess() {
                Log.i(TAG, "vivo广告SDK初始化成功");
                SdkTool.markAdsInitialized();
            }

            @Override
            public void failed(VivoAdError error) {
                // The ads stay unmarked; the message carries the SDK's error.
                SdkTool.markAdsInitializeFailed("vivo广告SDK初始化失败：" + error);
            }
        });
    }

    public static void onPrivacyAgreed(Activity activity) {
        VivoUnionSDK.onPrivacyAgreed(activity);
    }

    /** Only the "not initialised" code clears the mark and runs the init again. */
    public static void retryAdInitializationAfterRequestFailure(int code, String msg) {
        // Any other code, such as no fill, leaves both the mark and the SDK as they are.
        if (code != VIVO_ERROR_SDK_NOT_INIT) {
            return;
        }
        Log.w(TAG, "广告请求返回未初始化，重新初始化vivo广告SDK");
        // The ads are unmarked before the new init, so they count as initialised again only on its
        // success callback.
        SdkTool.markAdsInitializeFailed(msg);
        initAdSdk(sApplication);
    }
}
