package com.vivo.mobilead.unified.reward;

import android.app.Activity;

import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.callback.MediaListener;

/**
 * Plain stand-in for the vivo reward video ad: a load fills as VivoAdManager answers; a show
 * reports the show, then, once the video has played, the verified reward and the close. A
 * destroyed ad calls back no more.
 */
public class UnifiedVivoRewardVideoAd {
    private final UnifiedVivoRewardVideoAdListener listener;
    private volatile boolean destroyed;

    public UnifiedVivoRewardVideoAd(Activity activity, AdParams adParams, UnifiedVivoRewardVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored here, so no video callback runs; the vivo SDK reports playback through it.
     */
    public void setMediaListener(MediaListener mediaListener) {
    }

    public void loadAd() {
        VivoAdManager.answerLoad(error -> {
            if (!destroyed) listener.onAdFailed(error);
        }, () -> {
            if (!destroyed) listener.onAdReady();
        });
    }

    public void showAd(Activity activity) {
        VivoAdManager.post(() -> {
            if (!destroyed) listener.onAdShow();
        }, 0L);
        VivoAdManager.post(() -> {
            if (destroyed) return;
            listener.onRewardVerify();
            listener.onAdClose();
        }, VivoAdManager.SHOW_MS);
    }

    public void destroy() {
        destroyed = true;
    }
}
