package com.galbenex;

/**
 * Constants baked in at compile time by Gradle.
 */
public final class BuildConfig {
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "1.24-demo";

    public static final String CHANNEL = "direct";

    /** Build-time default CMS origin. */
    public static final String SYNC_BASE_URL = "https://cms.example";

    /** Build-time public-key hint; empty when none is set. */
    public static final String SYNC_PUBLIC_KEY = "";

    public static final boolean KIOSK_LOCK = false;

    /** Media sizing defaults. */
    public static final int MEDIA_HEADROOM_PERCENT = 20;
    public static final int MEDIA_ROUND_UP_MB = 10;
    public static final int MEDIA_MAX_SCREEN_SECONDS = 120;
    public static final int MEDIA_MIN_SCREEN_SECONDS = 5;
    public static final int MEDIA_MAX_SHOWCASE_SECONDS = 300;
    public static final int MEDIA_AUDIO_KBPS = 192;
    public static final int MEDIA_HQ_VIDEO_KBPS = 8000;
    public static final int MEDIA_WIDGET_SLOT_SECONDS = 15;

    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
