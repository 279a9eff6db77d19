/*
 * Base for the Robolectric tests and for GameStart. Each test starts like a fresh process with the
 * ads unmarked. It launches whatever activity the manifest names as launcher, passes the privacy
 * gate, and builds the game activity from the intent the gate started. Helpers move the main
 * looper and its clock, and find and click views by their text. Results are read back from
 * ShadowLog: rewardResults turns the engine's UnityPlayer messages into reward values, and
 * countLogs counts matching messages under a tag. Game activities built here are kept in games so
 * that endGames can destroy any still alive.
 */
package com.game.iesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does (manifest, launcher, gate, game) and reads what the engine got. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestSupport {
    /**
     * Static, so it keeps growing across tests in one JVM. The nth test runs with its clock at n
     * hours, past anything the previous test stamped near n-1 hours, as long as no test moves its
     * clock by an hour or more.
     */
    private static int sTestHours;

    protected Application app;
    protected ActivityController<? extends Activity> gate;
    protected final List<ActivityController<UnityPlayerActivity>> games = new ArrayList<>();

    @Before
    public void startFreshProcess() {
        // AdTool keeps its timestamps for the whole JVM while Robolectric's clock restarts with
        // every test, so each test starts hours after the last one's cooldowns have run out.
        ShadowSystemClock.advanceBy(Duration.ofHours(++sTestHours));
        // SdkTool's mark is static and outlives each test, so it is cleared here; a test that
        // expects it set must go through the gate.
        SdkTool.markAdsInitializeFailed("测试开始：新进程尚未初始化广告SDK");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void endGames() {
        for (ActivityController<UnityPlayerActivity> game : games) {
            // A test may already have destroyed a game, and that game is skipped here.
            if (!game.get().isDestroyed()) {
                game.pause().stop().destroy();
            }
        }
    }

    protected Activity launchApp() throws ClassNotFoundException {
        // The launcher is read from the manifest, so the tests follow whichever activity the app
        // declares, here the privacy gate.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup runs create, start and resume, and the gate shows its dialog or passes straight on
        // during these steps.
        gate = Robolectric.buildActivity(launcher, launch).setup();
        return gate.get();
    }

    /** First launch, 同意, then the game activity that the gate started. */
    protected UnityPlayerActivity agreeAndPlay() throws ClassNotFoundException {
        launchApp();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");
        return startGame();
    }

    protected UnityPlayerActivity startGame() {
        // Uses the intent the gate actually started, so the game starts as the gate asked.
        // Robolectric removes that intent from the started list, so each start can be taken only
        // once.
        Intent next = shadowOf(gate.get()).getNextStartedActivity();
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class, next);
        // Added before setup so that endGames can still reach the game if setup throws.
        games.add(game);
        game.setup();
        // Runs whatever the start posted to the main looper.
        idle();
        return game.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves Robolectric's clock, running what falls due on the main looper. */
    protected static void idleFor(long ms) {
        // Unlike idle, it advances time, so delayed work such as an ad's close after SHOW_MS also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static TextView findText(View view, String text) {
        // Depth-first search; it returns the first TextView whose text equals the given text, or
        // null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void click(View root, String text) {
        // With no matching view this throws NullPointerException, which fails the test at the
        // click.
        findText(root, text).performClick();
        idle();
    }

    /** What the engine received as WXCanvas.OnAdReward, in order. */
    protected static List<String> rewardResults() {
        List<String> results = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // Strips the call wrapper, so WXCanvas.OnAdReward(1) becomes 1. Every message under
            // the UnityPlayer tag is included.
            results.add(item.msg.replace("WXCanvas.OnAdReward(", "").replace(")", ""));
        }
        return results;
    }

    protected static long countLogs(String tag, String msg) {
        // Substring match, counted once per log line that contains it.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(msg)).count();
    }
}
