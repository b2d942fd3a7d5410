/*
 * Build-time constants that tune the lock screen; LockActivity reads the app name, prompt message,
 * theme color and device-credential fallback switch from here.
 */
package com.obbenex.myapp;

/**
 * Compile-time lock configuration.
 */
public final class LockConfig {
    private LockConfig() {
    }

    public static final String APP_NAME = "Maple Grove Care";
    public static final String SESSION_RESTORE_URL =
            "";
    public static final String LOCK_SCREEN_MESSAGE =
            "Verify it's you to continue.";
    public static final String THEME_COLOR = "#4F46E5";
    public static final boolean ENABLE_APP_LOCK = true;
    /**
     * Counted in seconds; LockState.isLockRequired multiplies its timeout by 1000, so 300 passed
     * there means five minutes.
     */
    public static final int LOCK_TIMEOUT_SECONDS = 300;
    public static final boolean ALLOW_DEVICE_CREDENTIAL_FALLBACK = true;
    public static final boolean REQUIRE_LOCK_ON_COLD_START = true;
    public static final boolean PERSISTENT_SESSION = true;
}
