/*
 * Checks LoadRewardAds from tap to engine. A verified reward reaches the engine as one "1", and a
 * failed load reports "0". A no-fill code on a shown request puts the reward in cooldown, while
 * other codes do not. Taps that come too fast, or while an ad is showing or loading, are refused.
 * tapReward turns each answer into "" on success or into the refusal message.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.unified.base.VivoAdError;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

public class RewardAdTest extends GameTestSupport {

    private static String tapReward() throws Exception {
        JSONObject result = new JSONObject(SdkTool.LoadRewardAds(""));
        return result.getBoolean("success") ? "" : result.getString("message");
    }

    @Test
    public void verifiedRewardReachesTheEngineOnce() throws Exception {
        agreeAndPlay();

        assertEquals("", tapReward());
        idle();
        assertEquals(Collections.emptyList(), rewardResults());
        // The reward is reported only after the ad plays out; SHOW_MS * 2 covers the show and the
        // close.
        idleFor(VivoAdManager.SHOW_MS * 2);

        assertEquals(Collections.singletonList("1"), rewardResults());
    }

    @Test
    public void noFillCoolsDownOnlyAShownRequest() throws Exception {
        agreeAndPlay();
        tapReward();
        idle();
        // The preload after this close has no fill: no cooldown, the next tap loads anew.
        VivoAdManager.failNextLoad(new VivoAdError(40218, "暂无广告"));
        idleFor(VivoAdManager.SHOW_MS);

        VivoAdManager.failNextLoad(new VivoAdError(40218, "暂无广告"));
        // The preload failure left no cooldown, so this tap loads anew; its failure reports "0"
        // and starts the cooldown.
        assertEquals("", tapReward());
        idle();
        assertEquals(Arrays.asList("1", "0"), rewardResults());

        idleFor(2000);
        // Within the cooldown the tap is refused before any load, with the error code in the
        // message.
        assertTrue(tapReward().startsWith("激励视频广告处于冷却中，上次错误码40218"));
        // 120 s of clock time outlasts the cooldown.
        idleFor(120 * 1000L);
        VivoAdManager.failNextLoad(new VivoAdError(1, "其他错误"));
        assertEquals("", tapReward());
        idle();
        // A code without a cooldown lets the next tap through at once.
        idleFor(2000);
        assertEquals("", tapReward());
        idleFor(VivoAdManager.SHOW_MS * 2);
        // The five results are: 1 from the first play, 0 from the no-fill tap, 0 from the refused
        // cooldown tap, 0 from the code-1 failure, and 1 from the last play.
        assertEquals(Arrays.asList("1", "0", "0", "0", "1"), rewardResults());
    }

    @Test
    public void fastTapsAndBusyRequestsAreRefused() throws Exception {
        agreeAndPlay();
        tapReward();
        // A second tap made at once is refused as too fast.
        assertEquals("激励视频广告点击过快，请稍后再试", tapReward());
        idleFor(1500);
        // 1.5 s later the tap is past the fast-tap guard, but the first ad is still showing.
        assertEquals("激励视频广告展示失败：当前已有广告在展示", tapReward());

        // After the close a preload is in flight: a tap joins it, a second tap finds it loading.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("", tapReward());
        // Moving the clock without running the looper leaves the load pending while the next tap
        // gets past the fast-tap guard.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertEquals("激励视频广告展示失败：广告正在请求中", tapReward());
        idleFor(VivoAdManager.SHOW_MS * 2);

        // The five results are: 0 for the too-fast tap and 0 for the busy tap, which are reported
        // at once, then 1 from the first ad, 0 for the loading refusal, and 1 from the tap that
        // joined the preload.
        assertEquals(Arrays.asList("0", "0", "1", "0", "1"), rewardResults());
    }
}
