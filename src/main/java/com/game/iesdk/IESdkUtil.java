package com.game.iesdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK side's own key/value store, kept apart from the privacy gate's preferences so that
 * either store alone still records the user's consent.
 */
public class IESdkUtil {
    private static final String PREFS_NAME = "iesdk_prefs";
    private static final IESdkUtil INSTANCE = new IESdkUtil();

    /**
     * Null until init runs, so getBoolean or putBoolean called before then throws
     * NullPointerException.
     */
    private SharedPreferences prefs;

    public static IESdkUtil getInstance() {
        return INSTANCE;
    }

    /** Called once from GameApplication.onCreate, before any activity reads the store. */
    public void init(Context context) {
        // The application context is used, so the store does not hold on to whichever context was
        // passed.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs.edit().putBoolean(key, value).apply();
    }
}
