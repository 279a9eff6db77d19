package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.game.iesdk.SdkTool;

/** The game activity: it shows the engine's view and forwards its lifecycle to SdkTool. */
public class UnityPlayerActivity extends Activity {
    /**
     * The game activity most recently created or resumed. With two instances it points at the
     * newer one.
     */
    private static UnityPlayerActivity sCurrentActivity;

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCurrentActivity = this;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sCurrentActivity = this;
        SdkTool.onHostActivityResume(this);
    }

    @Override
    protected void onDestroy() {
        // SdkTool compares against the current activity, so it runs before this one is cleared.
        SdkTool.onHostActivityDestroy(this);
        // Only the current activity clears the field, so destroying an older instance does not
        // drop the newer one.
        if (sCurrentActivity == this) {
            sCurrentActivity = null;
        }
        super.onDestroy();
    }

    public static UnityPlayerActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    /** Ends the game: the activity and its task. */
    public void exitGame() {
        // Removes the task as well, so the game also leaves the recent-apps list.
        finishAndRemoveTask();
    }
}
