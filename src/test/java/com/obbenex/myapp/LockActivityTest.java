/*
 * Robolectric tests that open LockActivity the way the app's cold start does and check its screen,
 * its unlock, its prompt errors and its sign out. openLock builds MainActivity, takes the Intent
 * it started and builds LockActivity from that Intent, so every test relies on ENABLE_APP_LOCK and
 * REQUIRE_LOCK_ON_COLD_START being on. The helpers read the lock screen's column by child index: 2
 * is the status line, 3 is Unlock, 4 is Sign out and 5 is Continue, so reordering those views
 * breaks these tests. Prompt results are injected through ShadowBiometricPrompt, and waitFor polls
 * until they reach the main thread. noAuthenticator must run before openLock so the screen is
 * built against the shadowed managers.
 */
package com.obbenex.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * The lock screen: its prompt, unlock, prompt errors, a device without a usable lock, and sign out,
 * each from the lock screen that MainActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    /**
     * The test application; the BiometricManager and KeyguardManager it returns are the shadowed
     * services that noAuthenticator adjusts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the lock screen as the app's cold start does, and lets its prompt come up. */
    private LockActivity openLock() {
        // setup() runs create, start and resume with no saved state, so onCreate takes its
        // cold-start branch and calls showLock.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Builds the lock from exactly the Intent MainActivity issued, so it is launched as in the
        // app. If no lock was started, there is no Intent to build from.
        LockActivity lock = Robolectric.buildActivity(
                LockActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs the tasks posted to the main looper during setup, so the prompt is up before a test
        // asks ShadowBiometricPrompt for it.
        shadowOf(Looper.getMainLooper()).idle();
        return lock;
    }

    /** The device has no usable authenticator, and a screen lock or not. */
    private void noAuthenticator(boolean deviceSecure) {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(false);
        // Picks the branch under test: false means no screen lock at all (the Continue path), and
        // true means a secure device with no usable authenticator (the retry message).
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(deviceSecure);
    }

    /** Logo, title, status, Unlock, Sign out, then Continue when it is added. */
    private static LinearLayout column(LockActivity lock) {
        // Child 0 of the root is the vertical column; the other helpers index into it.
        return (LinearLayout) root(lock).getChildAt(0);
    }

    private static ViewGroup root(LockActivity lock) {
        // android.R.id.content holds what setContentView installed; its first child is
        // LockActivity's root view, which carries the theme background.
        return (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(LockActivity lock, int index) {
        // The TextView cast also covers Button, which extends TextView, so indices 3 and 4 return
        // the button labels.
        return ((TextView) column(lock).getChildAt(index)).getText().toString();
    }

    /** The prompt's callbacks pass through LockActivity's executor before the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds. Each sleep lets the executor thread run,
        // and each idle then delivers whatever it posted to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true; otherwise the loop would just fall
        // through after the timeout.
        assertTrue(done.getAsBoolean());
    }

    private static void waitForStatus(LockActivity lock, String status) throws InterruptedException {
        // Index 2 is the status line that the prompt's error callbacks rewrite.
        waitFor(() -> text(lock, 2).equals(status));
    }

    @Test
    public void showsTheLockScreenAndOpensThePrompt() {
        LockActivity lock = openLock();

        // The root background must be a plain ColorDrawable whose color matches THEME_COLOR as
        // Color.parseColor reads it.
        assertEquals(Color.parseColor(LockConfig.THEME_COLOR),
                ((ColorDrawable) root(lock).getBackground()).getColor());
        assertNotNull(((ImageView) column(lock).getChildAt(0)).getDrawable());
        assertEquals(LockConfig.APP_NAME, text(lock, 1));
        assertEquals(LockConfig.LOCK_SCREEN_MESSAGE, text(lock, 2));
        assertEquals("Unlock", text(lock, 3));
        assertEquals("Sign out", text(lock, 4));
        // The prompt title is compared with a fixed literal, so renaming the app means changing
        // this expectation too.
        assertEquals("Unlock Maple Grove Care", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
    }

    @Test
    public void unlockMarksTheTimeAndReturnsToTheApp() throws InterruptedException {
        LockActivity overApp = openLock();
        // Marks the lock as sitting above another activity. After success it should then only
        // finish and start nothing, as checked below.
        shadowOf(overApp).setIsTaskRoot(false);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(overApp::isFinishing);
        // A success must record the unlock time through LockState, so no relock is required within
        // LOCK_TIMEOUT_SECONDS.
        assertFalse(LockState.isLockRequired(app, LockConfig.LOCK_TIMEOUT_SECONDS));
        assertNull(shadowOf(overApp).getNextStartedActivity());

        // This second lock is left as task root, with nothing beneath it, so a success must start
        // MainActivity as well as finish.
        LockActivity taskRoot = openLock();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(taskRoot::isFinishing);
        MainActivityTest.assertStarted(shadowOf(taskRoot), MainActivity.class);
    }

    @Test
    public void promptErrorsSetTheStatusAndUnlockOpensThePromptAgain() throws InterruptedException {
        LockActivity lock = openLock();
        // A lockout error sets the status line to its message plus a pointer to Sign out.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_LOCKOUT, "Too many attempts");
        waitForStatus(lock, "Too many attempts. Wait a moment, or sign out below.");

        // Tapping Unlock (child 3) opens a new prompt session; the idle lets it appear, so the
        // next injected error reaches it.
        column(lock).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_HW_UNAVAILABLE, "Sensor busy");
        // A hardware error shows the prompt's own text followed by a retry hint.
        waitForStatus(lock, "Sensor busy. Tap Unlock to try again.");

        column(lock).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_USER_CANCELED, "Cancelled");
        // A user cancel restores the default message and leaves the lock screen open.
        waitForStatus(lock, LockConfig.LOCK_SCREEN_MESSAGE);
        assertFalse(lock.isFinishing());
    }

    @Test
    public void withoutAScreenLockExplainsAndContinuesToTheApp() {
        noAuthenticator(false);
        LockActivity lock = openLock();

        assertTrue(text(lock, 2).startsWith("Your phone doesn't have a screen lock"));
        // Child 5 exists only when the device has no screen lock; Continue is appended after Sign
        // out.
        Button proceed = (Button) column(lock).getChildAt(5);
        assertEquals("Continue", proceed.getText().toString());
        proceed.performClick();
        // Continue closes the lock screen without any unlock check.
        assertTrue(lock.isFinishing());
    }

    @Test
    public void secureDeviceWithoutAuthenticatorAsksToTryAgain() {
        noAuthenticator(true);
        LockActivity lock = openLock();

        assertEquals("Could not start the unlock check. Tap Unlock to try again.", text(lock, 2));
        // Five children means no Continue button: a secure device must pass the check and cannot
        // skip it.
        assertEquals(5, column(lock).getChildCount());
    }

    @Test
    public void signOutAsksThenClearsTheSession() {
        CookieManager cookies = CookieManager.getInstance();
        // CookieManager is one shared store, so this cookie for START_URL is the session that Sign
        // out should remove.
        cookies.setCookie(MainActivity.START_URL, "session=1");
        LockActivity lock = openLock();

        column(lock).getChildAt(4).performClick();
        // The confirmation dialog that the Sign out tap (child 4) opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign out?",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Cancelling must keep the cookie and leave the lock screen open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("session=1", cookies.getCookie(MainActivity.START_URL));
        assertFalse(lock.isFinishing());

        column(lock).getChildAt(4).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cookies.getCookie(MainActivity.START_URL));
        assertTrue(lock.isFinishing());
    }
}
