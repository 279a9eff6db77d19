package com.vivo.mobilead.unified.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.unified.base.AdParams;

/**
 * Plain stand-in for the vivo banner ad: a load that fills hands a placeholder banner view (a solid
 * strip with the word "广告"). A destroyed ad calls back no more.
 */
public class UnifiedVivoBannerAd {
    private final Activity activity;
    private final UnifiedVivoBannerAdListener listener;
    private volatile boolean destroyed;

    public UnifiedVivoBannerAd(Activity activity, AdParams adParams, UnifiedVivoBannerAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        VivoAdManager.answerLoad(error -> {
            if (!destroyed) listener.onAdFailed(error);
        }, () -> {
            if (destroyed) return;
            TextView banner = new TextView(activity);
            banner.setText("广告");
            banner.setTextColor(Color.WHITE);
            banner.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xB4));
            banner.setGravity(Gravity.CENTER);
            int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
            banner.setPadding(padding * 10, padding, padding * 10, padding);
            listener.onAdReady(banner);
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
