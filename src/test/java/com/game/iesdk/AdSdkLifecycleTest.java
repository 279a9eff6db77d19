/*
 * Checks the ad SDK's lifecycle through the real gate and game activity. A successful init marks
 * the ads and preloads them without showing anything, and a failed init leaves them unmarked. A
 * "not initialised" load error starts a fresh init, and a resume or a destroy of the current game
 * activity ends a running reward. Each test drives the main looper with idle and idleFor from
 * GameTestSupport, and reads results only from logs and from the engine messages collected by
 * rewardResults.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.unified.base.VivoAdError;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

public class AdSdkLifecycleTest extends GameTestSupport {

    @Test
    public void initSuccessMarksAdsAndPreloadsWithoutShowing() throws Exception {
        agreeAndPlay();

        assertTrue(SdkTool.sAdsInitialized);
        assertEquals(1, countLogs("AdTool", "插屏广告已就绪"));
        assertEquals(1, countLogs("AdTool", "激励视频广告已就绪"));
        assertEquals(0, countLogs("AdTool", "广告已展示"));
        assertEquals(Collections.emptyList(), rewardResults());
    }

    @Test
    public void initFailureLeavesAdsUnmarked() throws Exception {
        String mediaId = Constant.MediaId;
        // The test relies on an empty media id making the init fail; the finally puts the real id
        // back so later tests in this JVM see it.
        Constant.MediaId = "";
        try {
            agreeAndPlay();
        } finally {
            Constant.MediaId = mediaId;
        }

        assertFalse(SdkTool.sAdsInitialized);
        JSONObject result = new JSONObject(SdkTool.LoadRewardAds(""));
        assertFalse(result.getBoolean("success"));
        assertTrue(result.getString("message").endsWith("广告SDK未初始化"));
        // A refused load still reports to the engine, as a single "0".
        assertEquals(Collections.singletonList("0"), rewardResults());
    }

    @Test
    public void notInitialisedLoadErrorRunsTheInitAgainAndOtherCodesDoNot() throws Exception {
        agreeAndPlay();
        SdkTool.LoadRewardAds("");
        idle();

        // The reward's close preloads the next one; that load fails with a code that is not
        // "not initialised", then the next with it.
        VivoAdManager.failNextLoad(new VivoAdError(40218, "暂无广告"));
        idleFor(VivoAdManager.SHOW_MS);
        assertEquals(0, countLogs("ChannelHelper", "重新初始化"));

        idleFor(2000);
        SdkTool.LoadRewardAds("");
        idle();
        VivoAdManager.failNextLoad(new VivoAdError(VivoAdManager.ERROR_NOT_INIT, "广告SDK未初始化"));
        idleFor(VivoAdManager.SHOW_MS);

        assertEquals(1, countLogs("ChannelHelper", "重新初始化"));
        // Two successes: the init from agreeAndPlay and the one that
        // retryAdInitializationAfterRequestFailure starts through initAdSdk.
        assertEquals(2, countLogs("ChannelHelper", "vivo广告SDK初始化成功"));
        assertTrue(SdkTool.sAdsInitialized);
        // Preloaded at the start, loaded for the second tap, preloaded again after the new init.
        assertEquals(3, countLogs("AdTool", "激励视频广告已就绪"));
    }

    @Test
    public void resumeDuringARewardReportsItInterrupted() throws Exception {
        agreeAndPlay();
        SdkTool.LoadRewardAds("");
        idle();

        // Pausing and resuming the game while the reward shows ends it as interrupted: the engine
        // gets "0" and no later "1", even after twice the show time.
        games.get(0).pause().resume();
        idleFor(VivoAdManager.SHOW_MS * 2);

        assertEquals(Collections.singletonList("0"), rewardResults());
    }

    @Test
    public void onlyTheCurrentGameActivityClearsTheAds() throws Exception {
        UnityPlayerActivity first = agreeAndPlay();
        // A second launch builds another game activity, which becomes the current one.
        UnityPlayerActivity second = startGameAgain();
        assertEquals(second, UnityPlayerActivity.getCurrentActivity());
        SdkTool.LoadRewardAds("");
        idle();

        // The first activity is no longer current, so destroying it must leave the running reward
        // alone.
        games.get(0).pause().stop().destroy();
        assertTrue(first.isDestroyed());
        assertEquals(Collections.emptyList(), rewardResults());

        // Destroying the current one ends the reward with "0" and clears the current-activity
        // reference.
        games.get(1).pause().stop().destroy();
        assertEquals(Collections.singletonList("0"), rewardResults());
        assertEquals(null, UnityPlayerActivity.getCurrentActivity());
    }

    /**
     * Goes through the launcher again; with consent already stored, the gate starts the game
     * without a dialog.
     */
    private UnityPlayerActivity startGameAgain() throws Exception {
        launchApp();
        return startGame();
    }
}
