/*
 * Checks the flow-ad rotation behind LoadInterstitialAds and LoadNativeAds. With the wuchu flag
 * the two calls alternate between a plain interstitial and a native template shown in an overlay.
 * A failed native load falls back to the interstitial, and a plain interstitial is refused for a
 * while after a close. The returned message names the kind requested, and shown interstitials are
 * counted through the AdTool log.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayerActivity;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;

import org.json.JSONObject;
import org.junit.Test;

public class FlowAdTest extends GameTestSupport {
    private static final String WUCHU = "{\"wuchu\":true}";

    /**
     * The entries answer JSON; only its message field is compared.
     */
    private static String message(String result) throws Exception {
        return new JSONObject(result).getString("message");
    }

    /**
     * The overlay is the content view's child whose first child is the native express view; null
     * means no native ad is on screen.
     */
    private static View nativeOverlay(UnityPlayerActivity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0
                    && ((ViewGroup) child).getChildAt(0) instanceof VivoNativeExpressView) {
                return child;
            }
        }
        return null;
    }

    /** Shows and closes a plain interstitial, after which the next flow ad is native. */
    private static void showInterstitialFirst() throws Exception {
        // Without the flag the call is a plain interstitial; SHOW_MS lets it run to its close, so
        // the next flow ad is native.
        assertEquals("已发起轮播插屏广告请求", message(SdkTool.LoadInterstitialAds("")));
        idleFor(VivoAdManager.SHOW_MS);
    }

    @Test
    public void wuchuShowsNativeInADimmedOverlayThenAlternates() throws Exception {
        UnityPlayerActivity game = agreeAndPlay();
        showInterstitialFirst();

        assertEquals("已发起轮播原生模板广告请求", message(SdkTool.LoadInterstitialAds(WUCHU)));
        idle();
        View overlay = nativeOverlay(game);
        // The overlay has a solid background colour over the game, and as a clickable view it
        // takes the touches aimed at the game view beneath.
        assertEquals(0x99000000, ((ColorDrawable) overlay.getBackground()).getColor());
        assertTrue(overlay.isClickable());

        // Either entry takes the next turn: after the native one, LoadNativeAds shows a plain
        // interstitial and the overlay is removed.
        assertEquals("已发起轮播插屏广告请求", message(SdkTool.LoadNativeAds(WUCHU)));
        idle();
        assertNull(nativeOverlay(game));
        // Two shows: one from showInterstitialFirst and this one.
        assertEquals(2, countLogs("AdTool", "插屏广告已展示"));
    }

    @Test
    public void nativeNoFillAndCooldownFallBackToTheInterstitial() throws Exception {
        UnityPlayerActivity game = agreeAndPlay();
        showInterstitialFirst();

        // The queued failure, code 40218, hits the native template load.
        VivoAdManager.failNextLoad(new VivoAdError(40218, "暂无广告"));
        assertEquals("已发起轮播原生模板广告请求", message(SdkTool.LoadNativeAds(WUCHU)));
        idleFor(VivoAdManager.SHOW_MS);
        assertNull(nativeOverlay(game));
        // The second shown interstitial is the fallback for the failed native load.
        assertEquals(2, countLogs("AdTool", "插屏广告已展示"));

        // The same code now holds the native template in cooldown, so the call answers with the
        // cooldown message and the interstitial is shown straight away.
        assertTrue(message(SdkTool.LoadNativeAds(WUCHU)).startsWith("原生模板广告处于冷却中，上次错误码40218"));
        idle();
        assertNull(nativeOverlay(game));
        assertEquals(3, countLogs("AdTool", "插屏广告已展示"));
    }

    @Test
    public void plainInterstitialIsRefusedForTenSecondsAfterAClose() throws Exception {
        agreeAndPlay();
        showInterstitialFirst();

        JSONObject refused = new JSONObject(SdkTool.LoadInterstitialAds(""));
        assertFalse(refused.getBoolean("success"));
        // Right after a close the plain interstitial is refused with success false; 10 s of clock
        // time later it goes through again.
        assertEquals("插屏广告关闭后5秒内不得再次请求，剩余10秒", refused.getString("message"));
        idleFor(10 * 1000L);
        assertEquals("已发起轮播插屏广告请求", message(SdkTool.LoadInterstitialAds("")));
    }
}
