/*
 * Checks the utility entries the engine calls on SdkTool: vibration, toast, app info, the privacy
 * page and exit. Most answer a JSON string with success and message, but the app-info getters
 * answer plain values. The last test shows that the page and exit need a live game activity.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SdkToolEntriesTest extends GameTestSupport {

    private static boolean succeeded(String result) throws Exception {
        return new JSONObject(result).getBoolean("success");
    }

    @Test
    public void vibrationRunsForTheGivenTimeOrTheDefault() throws Exception {
        UnityPlayerActivity game = agreeAndPlay();
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);

        assertTrue(succeeded(SdkTool.VibrationShort("200")));
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // An empty, zero or non-numeric duration falls back to 50 ms for the short vibration.
        for (String fallback : new String[] {"", "0", "abc"}) {
            SdkTool.VibrationShort(fallback);
            assertEquals(50, shadowOf(vibrator).getMilliseconds());
        }
        // A negative value falls back as well, to 150 ms for the long vibration.
        SdkTool.VibrationLong("-5");
        assertEquals(150, shadowOf(vibrator).getMilliseconds());

        // With no vibrator the entry answers failure with a message instead of vibrating.
        shadowOf(vibrator).setHasVibrator(false);
        assertEquals("长震失败：设备不支持震动", new JSONObject(SdkTool.VibrationLong("300")).getString("message"));
    }

    @Test
    public void toastShowsTheDecodedTrimmedText() throws Exception {
        agreeAndPlay();

        // The text is URL-decoded and trimmed into the toast checked below; idle lets the toast
        // post on the main looper.
        assertTrue(succeeded(SdkTool.ShowToast("%20%E4%BD%A0%E5%A5%BD%20hello%20")));
        idle();
        assertEquals("你好 hello", ShadowToast.getTextOfLatestToast());
        // Spaces alone trim to empty and are refused.
        assertEquals("提示内容为空", new JSONObject(SdkTool.ShowToast("%20%20")).getString("message"));
    }

    @Test
    public void appInfoEntriesAnswerFromTheManifestAndSettings() throws Exception {
        agreeAndPlay();

        // GetAppId answers the package name, and GetOaId answers an empty string here.
        assertEquals("com.game.iesdk", SdkTool.GetAppId(""));
        assertEquals("", SdkTool.GetOaId(""));
        assertEquals("vivo", SdkTool.GetChannel(""));
        // GetNativeConfig gathers Constant's settings and the package name into one JSON object.
        JSONObject config = new JSONObject(SdkTool.GetNativeConfig(""));
        assertEquals("示例游戏", config.getString("weappName"));
        assertEquals("com.game.iesdk", config.getString("packageName"));
        assertEquals("vivo", config.getString("apkChannel"));
        assertEquals(Constant.CompanyEmail, config.getString("companyEmail"));
    }

    @Test
    public void privacyPageAndExitWorkFromTheGameOnly() throws Exception {
        UnityPlayerActivity game = agreeAndPlay();

        assertTrue(succeeded(SdkTool.ShowPrivacy("")));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals("https://example.com/examplegame/privacy.html?email=privacy@example.com", view.getDataString());
        // The game's scripts may call from their own thread; with no browser the entry answers failure.
        shadowOf(app).checkActivities(true);
        String[] noBrowser = new String[1];
        // Called from another thread, the entry still returns its answer to that thread, while the
        // toast shows only after idle runs the main looper.
        Thread script = new Thread(() -> noBrowser[0] = SdkTool.ShowPrivacy(""));
        script.start();
        script.join();
        assertEquals("隐私政策展示失败", new JSONObject(noBrowser[0]).getString("message"));
        idle();
        assertEquals("显示隐私政策失败", ShadowToast.getTextOfLatestToast());
        // ExitGame finishes the game activity together with its task.
        assertTrue(succeeded(SdkTool.ExitGame("")));
        assertTrue(game.isFinishing());

        // Once the game activity is destroyed there is no current activity, so both entries answer
        // failure.
        games.get(0).pause().stop().destroy();
        assertFalse(succeeded(SdkTool.ShowPrivacy("")));
        assertFalse(succeeded(SdkTool.ExitGame("")));
    }
}
