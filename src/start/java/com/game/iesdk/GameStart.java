package com.game.iesdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.Function;

/**
 * The program's start (not a test): Robolectric starts the app as Android does, GameApplication
 * from the manifest, then the launcher activity. It prints what the player sees, taps 同意, and then
 * plays the engine's part: it calls each SdkTool entry once as the game's scripts would and prints
 * each answer and each message that the engine receives. Run it with the README's start command.
 */
public class GameStart extends GameTestSupport {
    /**
     * Counts the "UnityPlayer" log lines already printed, so each call prints only the engine
     * messages that arrived after it.
     */
    private int engineMessagesSeen;

    @Test
    public void start() throws Exception {
        System.out.println("应用：" + app.getClass().getName() + "（" + app.getApplicationInfo().loadLabel(app.getPackageManager()) + "）");
        Activity gate = launchApp();
        System.out.println("启动页面：" + gate.getClass().getSimpleName());
        System.out.println("对话框：");
        // Prints every text in the dialog and keeps the view that reads 同意, so it can be tapped
        // later.
        TextView agree = printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null);
        idleFor(3000); // the player reads the dialog
        System.out.println("点击：同意");
        agree.performClick();
        idle();
        UnityPlayerActivity game = startGame();
        System.out.println("下一个页面：" + game.getClass().getName() + "，启动页已结束：" + gate.isFinishing());
        System.out.println("广告SDK已初始化：" + SdkTool.sAdsInitialized);

        // The last argument is how long the clock runs after the call, so a shown ad can close and
        // its messages arrive. Entries that answer at once get 0.
        call("LoadRewardAds", SdkTool::LoadRewardAds, "", 6000);
        call("LoadNativeAds", SdkTool::LoadNativeAds, "{\"wuchu\":true}", 1000);
        call("LoadInterstitialAds", SdkTool::LoadInterstitialAds, "{\"wuchu\":true}", 6000);
        call("ShowBanner", SdkTool::ShowBanner, "{\"isShowBanner\":true,\"bannerPosition\":\"top\"}", 1000);
        call("VibrationShort", SdkTool::VibrationShort, "200", 0);
        call("VibrationLong", SdkTool::VibrationLong, "", 0);
        call("ShowToast", SdkTool::ShowToast, "hello", 0);
        call("GetAppId", SdkTool::GetAppId, "", 0);
        call("GetOaId", SdkTool::GetOaId, "", 0);
        call("GetChannel", SdkTool::GetChannel, "", 0);
        call("GetNativeConfig", SdkTool::GetNativeConfig, "", 0);
        call("ShowPrivacy", SdkTool::ShowPrivacy, "", 0);
        // Called last, because it finishes the game activity.
        call("ExitGame", SdkTool::ExitGame, "", 0);
    }

    private void call(String name, Function<String, String> entry, String parameter, long playMs) {
        System.out.println("SdkTool." + name + "(\"" + parameter + "\") -> " + entry.apply(parameter));
        idleFor(playMs);
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
        for (; engineMessagesSeen < messages.size(); engineMessagesSeen++) {
            System.out.println("  引擎收到：" + messages.get(engineMessagesSeen).msg);
        }
    }

    private static TextView printTexts(View view, TextView agree) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
            // Matches overwrite one another, so the last TextView reading 同意 in tree order is the
            // one returned.
            return "同意".contentEquals(((TextView) view).getText()) ? (TextView) view : agree;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                agree = printTexts(((ViewGroup) view).getChildAt(i), agree);
            }
        }
        return agree;
    }
}
