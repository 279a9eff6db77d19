/*
 * Checks that ShowBanner puts the banner in a container at the requested top or bottom edge.
 * Hiding empties and hides the container, and showing again reuses the loaded banner. A parameter
 * that is not JSON is taken as a banner id and triggers a new load.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;

public class BannerAdTest extends GameTestSupport {

    private static FrameLayout bannerContainer(UnityPlayerActivity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        // The engine's view comes first; the banner's container is added after it.
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void bannerShowsAtTheAskedEdgeHidesAndShowsAgainWithoutANewLoad() throws Exception {
        UnityPlayerActivity game = agreeAndPlay();

        SdkTool.ShowBanner("{\"isShowBanner\":true,\"bannerPosition\":\"top\"}");
        idle();
        FrameLayout container = bannerContainer(game);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);

        SdkTool.ShowBanner("{\"isShowBanner\":false}");
        // Hiding takes effect without idling the looper, and it removes the ad view from the
        // container.
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());

        SdkTool.ShowBanner("{\"isShowBanner\":true,\"bannerPosition\":\"bottom\"}");
        idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        // One load across both shows, so the second show reuses what the first loaded.
        assertEquals(1, countLogs("AdTool", "开始加载Banner广告"));

        SdkTool.ShowBanner("custom-banner-id");
        idle();
        assertEquals(1, countLogs("AdTool", "Banner广告id：custom-banner-id"));
        // A plain string is taken as the banner id and forces a second load.
        assertEquals(2, countLogs("AdTool", "开始加载Banner广告"));
    }
}
