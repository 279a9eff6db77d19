package com.vivo.mobilead.manager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.mobilead.unified.base.VivoAdError;

import java.util.function.Consumer;

/**
 * Plain stand-in for the vivo ad SDK (no ad server here): init succeeds with a non-empty media id;
 * a load before that fails with the "not initialised" code, otherwise it fills, unless a test has
 * set the error that the next load fails with. Every callback is posted on the main looper.
 */
public class VivoAdManager {
    /** The code a load answers with before the init has succeeded. */
    public static final int ERROR_NOT_INIT = 402110;
    /** How long a shown ad stays on screen before the player has watched it and closes it. */
    public static final long SHOW_MS = 5000L;

    private static final VivoAdManager INSTANCE = new VivoAdManager();
    private static Handler sMainHandler;
    private static volatile boolean sInitialized;
    private static VivoAdError sNextLoadError;

    public static VivoAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application, String mediaId, VInitCallback callback) {
        boolean success = application != null && !TextUtils.isEmpty(mediaId);
        sInitialized = success;
        post(() -> {
            if (success) {
                callback.suceess();
            } else {
                callback.failed(new VivoAdError(ERROR_NOT_INIT, "媒体ID为空，初始化失败"));
            }
        }, 0L);
    }

    /** For tests: the next load fails with this error. */
    public static synchronized void failNextLoad(VivoAdError error) {
        sNextLoadError = error;
    }

    /** Answers one load of the stand-in ads: onReady when it fills, onFailed otherwise. */
    public static synchronized void answerLoad(Consumer<VivoAdError> onFailed, Runnable onReady) {
        VivoAdError error = sInitialized ? sNextLoadError : new VivoAdError(ERROR_NOT_INIT, "广告SDK未初始化");
        sNextLoadError = null;
        post(() -> {
            if (error != null) {
                onFailed.accept(error);
            } else {
                onReady.run();
            }
        }, 0L);
    }

    public static synchronized void post(Runnable runnable, long delayMs) {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        sMainHandler.postDelayed(runnable, delayMs);
    }
}
