/*
 * Checks the privacy gate that the launcher opens. On first launch it shows a dialog. 同意 saves
 * consent in both the gate's preferences and IESdkUtil's store, tells the union SDK, initialises
 * the ads, makes one service connection and starts the game. 取消 or back finishes the gate with
 * nothing saved. The tests also check the policy link inside the dialog, and that consent held
 * only in IESdkUtil's store skips the dialog.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PrivacyGateTest extends GameTestSupport {

    /**
     * Reads the gate's own preference file directly: the second of the two stores that record
     * consent.
     */
    private boolean gateStoreAccepted() {
        return app.getSharedPreferences("privacy_policy_prefs", Context.MODE_PRIVATE)
                .getBoolean("privacy_accepted", false);
    }

    @Test
    public void firstLaunchShowsDialogAndAgreeStartsTheGame() throws Exception {
        Activity launched = launchApp();
        assertTrue(launched instanceof PrivacyPolicyActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        assertNotNull(findText(content, "隐私政策"));
        assertNotNull(findText(content, "取消"));

        click(content, "同意");

        assertTrue(gateStoreAccepted());
        assertTrue(IESdkUtil.getInstance().getBoolean("privacyPass", false));
        // The union SDK's log line shows onPrivacyAgreed reached it exactly once.
        assertEquals(1, countLogs("VivoUnionSDK", "用户已同意隐私政策"));
        assertTrue(SdkTool.sAdsInitialized);
        // Bound plus unbound connections are counted, so the check holds whether or not the
        // service is still bound at this point.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size()
                + shadowOf(app).getUnboundServiceConnections().size());
        Intent next = shadowOf(launched).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        // The gate finishes itself once the game is started.
        assertTrue(launched.isFinishing());
    }

    @Test
    public void cancelOrBackExitsWithNothingSaved() throws Exception {
        Activity cancelled = launchApp();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getNextStartedActivity());

        Activity backed = launchApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both down and up are sent, as a real back press does.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(backed.isFinishing());
        assertNull(shadowOf(backed).getNextStartedActivity());

        // Neither launch touched either store or the ad mark.
        assertFalse(gateStoreAccepted());
        assertFalse(IESdkUtil.getInstance().getBoolean("privacyPass", false));
        assertFalse(SdkTool.sAdsInitialized);
    }

    @Test
    public void privacyLinkOpensThePolicyPageOrToastsWithoutBrowser() throws Exception {
        Activity launched = launchApp();
        TextView title = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "隐私政策");
        // The body text is the second child of the title's parent.
        TextView text = (TextView) ((ViewGroup) title.getParent()).getChildAt(1);
        Spanned spanned = (Spanned) text.getText();
        // The first clickable span must cover exactly 《隐私政策》.
        ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        assertEquals("《隐私政策》", spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString());

        link.onClick(text);
        Intent view = shadowOf(launched).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The address is PrivacyUrl + CompanyName + "/privacy.html", with the company email as a
        // query parameter.
        assertEquals("https://example.com/examplegame/privacy.html?email=privacy@example.com",
                view.getDataString());

        // checkActivities(true) makes startActivity throw when nothing can handle the intent, as
        // on a device with no browser.
        shadowOf(app).checkActivities(true);
        link.onClick(text);
        // That failure ends in a toast rather than a crash.
        assertEquals("显示隐私政策失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consentInEitherStoreSkipsTheDialog() throws Exception {
        // Only IESdkUtil's store is set; the gate's own store starts empty.
        IESdkUtil.getInstance().putBoolean("privacyPass", true);

        Activity launched = launchApp();

        assertNull(ShadowDialog.getLatestDialog());
        // The gate copies the consent into its own store.
        assertTrue(gateStoreAccepted());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size()
                + shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(launched.isFinishing());
        UnityPlayerActivity game = startGame();
        assertTrue(SdkTool.sAdsInitialized);
        assertEquals(game, UnityPlayerActivity.getCurrentActivity());
        // onPrivacyAgreed is not called on this path, yet the ads are still initialised and one
        // service connection is made.
        assertEquals(0, countLogs("VivoUnionSDK", "用户已同意隐私政策"));
    }
}
