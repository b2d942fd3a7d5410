/*
 * Checks LockState.isLockRequired against markUnlockedNow, clear, and unlock times written
 * straight into SharedPreferences. unlockedSecondsAgo writes the file name and key that LockState
 * is expected to read, so renaming either one in LockState breaks this helper and
 * MainActivityTest, which also uses it. The boundary tested is that an unlock exactly
 * LOCK_TIMEOUT_SECONDS old requires the lock and one second younger does not. Robolectric gives
 * each test a fresh application, so the preferences start empty.
 */
package com.obbenex.myapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LockState's rule: when the lock screen is required again.
 */
@RunWith(RobolectricTestRunner.class)
public class LockStateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Sets the saved unlock time as LockState stores it. */
    static void unlockedSecondsAgo(Context context, long seconds) {
        // commit() writes synchronously, so the next isLockRequired sees the new time. For
        // example, seconds = T - 1 stores now minus (T - 1) * 1000 ms.
        context.getSharedPreferences("appbuilder_lock_state", Context.MODE_PRIVATE).edit()
                .putLong("last_unlock_at_ms", System.currentTimeMillis() - seconds * 1000L)
                .commit();
    }

    @Test
    public void lockedWhenNeverUnlockedOrWithNoTimeout() {
        // With no saved unlock time, the lock is required.
        assertTrue(LockState.isLockRequired(context, LockConfig.LOCK_TIMEOUT_SECONDS));
        LockState.markUnlockedNow(context);
        // A timeout of 0 requires the lock even right after an unlock.
        assertTrue(LockState.isLockRequired(context, 0));
    }

    @Test
    public void unlockedWithinTheTimeoutAndLockedFromItOn() {
        LockState.markUnlockedNow(context);
        assertFalse(LockState.isLockRequired(context, LockConfig.LOCK_TIMEOUT_SECONDS));
        // One second inside the timeout still counts as unlocked.
        unlockedSecondsAgo(context, LockConfig.LOCK_TIMEOUT_SECONDS - 1);
        assertFalse(LockState.isLockRequired(context, LockConfig.LOCK_TIMEOUT_SECONDS));
        // At exactly the timeout the lock is required again.
        unlockedSecondsAgo(context, LockConfig.LOCK_TIMEOUT_SECONDS);
        assertTrue(LockState.isLockRequired(context, LockConfig.LOCK_TIMEOUT_SECONDS));
    }

    @Test
    public void clearLocksAgain() {
        LockState.markUnlockedNow(context);
        // clear removes the saved time, so the state is back to never unlocked.
        LockState.clear(context);
        assertTrue(LockState.isLockRequired(context, LockConfig.LOCK_TIMEOUT_SECONDS));
    }
}
