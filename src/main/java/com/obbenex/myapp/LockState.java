package com.obbenex.myapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tracks when the user last successfully unlocked, so callers can decide
 * whether the lock screen is required again.
 *
 * Uses SharedPreferences (app-private, not secret data — just a timestamp).
 */
final class LockState {
    private LockState() {
    }

    private static final String PREFS = "appbuilder_lock_state";
    private static final String KEY_LAST_UNLOCK = "last_unlock_at_ms";

    /**
     * apply() writes asynchronously, while reads in this process see the new value at once.
     */
    static void markUnlockedNow(Context context) {
        prefs(context).edit()
                .putLong(KEY_LAST_UNLOCK, System.currentTimeMillis())
                .apply();
    }

    static void clear(Context context) {
        // Used when the session is cleared on LockActivity.
        prefs(context).edit().remove(KEY_LAST_UNLOCK).apply();
    }

    /**
     * Returns true if no unlock is recorded or the timeout has passed. Example: 300 s becomes
     * 300000 ms, and exactly 300000 ms elapsed counts as locked.
     */
    static boolean isLockRequired(Context context, int timeoutSeconds) {
        if (timeoutSeconds <= 0) return true; // no timeout => lock always required
        long lastUnlock = prefs(context).getLong(KEY_LAST_UNLOCK, 0L);
        if (lastUnlock == 0L) return true;
        long elapsedMs = System.currentTimeMillis() - lastUnlock;
        // The 1000L keeps the multiplication in long arithmetic, so large timeouts cannot overflow
        // int.
        return elapsedMs >= timeoutSeconds * 1000L;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
