package com.game.iesdk;

/**
 * This game's channel settings. The values are placeholders until the game's own ids are filled
 * in for the release build.
 */
public class Constant {
    /**
     * These fields are public and non-final, so tests can swap a value in and restore it (an empty
     * MediaId, for example).
     */
    public static String SoftName = "示例游戏";
    public static String SoftNum = "2026SR000000";
    public static String CompanyName = "examplegame";
    public static String CompanyEmail = "privacy@example.com";
    public static String Channel = "vivo";
    // The privacy page is PrivacyUrl + CompanyName + "/privacy.html", so the prefix ends in "/".
    public static String PrivacyUrl = "https://example.com/";

    // The media id that the vivo ad SDK is initialised with.
    public static String MediaId = "example-media-id";
    /**
     * These are the ad unit ids per ad type. ShowBanner can take a different banner id as its
     * parameter.
     */
    public static String RewardId = "example-reward-id";
    public static String BannerId = "example-banner-id";
    public static String NativeId = "example-native-id";
    public static String InterstitialtId = "example-interstitial-id";
}
