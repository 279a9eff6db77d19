package com.vivo.mobilead.unified.interstitial;

import android.app.Activity;

import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.unified.base.AdParams;

/**
 * Plain stand-in for the vivo interstitial ad: a load fills as VivoAdManager answers; a show
 * reports the show, then the player's close once the ad has been on screen.
 */
public class UnifiedVivoInterstitialAd {
    private final UnifiedVivoInterstitialAdListener listener;

    public UnifiedVivoInterstitialAd(Activity activity, AdParams adParams, UnifiedVivoInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        VivoAdManager.answerLoad(listener::onAdFailed, listener::onAdReady);
    }

    public void showAd() {
        VivoAdManager.post(listener::onAdShow, 0L);
        VivoAdManager.post(listener::onAdClose, VivoAdManager.SHOW_MS);
    }
}
