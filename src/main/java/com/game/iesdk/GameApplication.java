package com.game.iesdk;

import android.app.Application;

public class GameApplication extends Application {
    private static GameApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so InitSdk, which the privacy gate calls later, finds the
        // instance.
        sInstance = this;
        IESdkUtil.getInstance().init(this);
    }

    /**
     * Called by the privacy gate once consent is known, never from onCreate, so no SDK starts
     * before the user has agreed.
     */
    public static void InitSdk() {
        ChannelHelper.initAdSdk(sInstance);
    }
}
