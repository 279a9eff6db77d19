package com.vivo.unionsdk.open;

import android.app.Activity;
import android.util.Log;

/** Plain stand-in for the vivo game SDK: it only takes note of the user's privacy consent. */
public class VivoUnionSDK {
    private static final String TAG = "VivoUnionSDK";

    public static void onPrivacyAgreed(Activity activity) {
        Log.i(TAG, "用户已同意隐私政策：" + activity.getClass().getSimpleName());
    }
}
