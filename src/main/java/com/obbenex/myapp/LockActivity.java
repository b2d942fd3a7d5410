/*
 * Gates entry to the app behind the platform biometric prompt, with its screen built in code.
 * onCreate secures the window, builds the views and runs attemptUnlock, which the Unlock button
 * also runs. attemptUnlock either shows a prompt, explains a missing screen lock, or leaves a
 * retry message in statusText. Success, the no-lock Continue button, sign-out and the
 * key-invalidation dialog all end in proceedToApp, which stamps the unlock time in LockState and
 * finishes. Sign-out and key invalidation first wipe WebView cookies, web storage and the stored
 * unlock time through clearSession.
 */
package com.obbenex.myapp;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.res.ResourcesCompat;

import java.security.KeyStore;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Native lock screen.
 *
 * Uses BiometricPrompt, with a CryptoObject for biometric-only prompts, so
 * Android itself enforces that authentication happened before handing back
 * a usable cipher.
 */
public class LockActivity extends AppCompatActivity {

    /**
     * Keystore entry name for the AES key tied to biometric authentication;
     * getOrCreateCryptoObject creates it and handleBiometricInvalidation deletes it, so both must
     * use the same alias.
     */
    private static final String KEYSTORE_ALIAS = "appbuilder_lock_key";

    /**
     * Single background thread on which BiometricPrompt delivers its callbacks; that is why each
     * callback hops back with runOnUiThread before touching views.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Set by buildUi; the unlock paths write messages here and showNoScreenLockExplanation uses
     * its parent to insert a button.
     */
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Block screenshots / recents-screen previews of the lock screen.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );
        // buildUi must run before attemptUnlock, since every unlock path writes to statusText or
        // attaches a view next to it.
        buildUi();
        attemptUnlock();
    }

    // ============================================================================
    // UI — built in code
    // ============================================================================

    private void buildUi() {
        int themeColor;
        // parseColor throws IllegalArgumentException for a malformed configured color; the catch
        // substitutes a fixed default so the screen still draws.
        try {
            themeColor = Color.parseColor(LockConfig.THEME_COLOR);
        } catch (IllegalArgumentException e) {
            themeColor = Color.parseColor("#4F46E5");
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(themeColor);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        // dp converts to pixels for the current screen, e.g. 32 dp at density 2.0 gives 64 px of
        // padding on every side.
        int pad = dp(32);
        column.setPadding(pad, pad, pad, pad);

        // The logo is looked up by name at run time rather than through R, so a build without a
        // lock_logo drawable still compiles; getIdentifier returns 0 then and the logo is skipped.
        int logoId = getResources().getIdentifier(
                "lock_logo", "drawable", getPackageName());
        if (logoId != 0) {
            ImageView logo = new ImageView(this);
            logo.setImageDrawable(ResourcesCompat.getDrawable(
                    getResources(), logoId, getTheme()));
            LinearLayout.LayoutParams logoLp =
                    new LinearLayout.LayoutParams(dp(96), dp(96));
            logoLp.bottomMargin = dp(24);
            logo.setLayoutParams(logoLp);
            column.addView(logo);
        }

        TextView title = new TextView(this);
        title.setText(LockConfig.APP_NAME);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        column.addView(title);

        statusText = new TextView(this);
        statusText.setText(LockConfig.LOCK_SCREEN_MESSAGE);
        statusText.setTextColor(Color.argb(230, 255, 255, 255));
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusLp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        statusLp.topMargin = dp(8);
        statusLp.bottomMargin = dp(32);
        statusText.setLayoutParams(statusLp);
        column.addView(statusText);

        Button unlockButton = new Button(this);
        unlockButton.setText("Unlock");
        unlockButton.setAllCaps(false);
        unlockButton.setTextColor(themeColor);
        unlockButton.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams btnLp =
                new LinearLayout.LayoutParams(dp(220), dp(48));
        unlockButton.setLayoutParams(btnLp);
        // Each tap runs the availability check again and builds a fresh prompt, so the user can
        // retry after a cancel, an error or a lockout.
        unlockButton.setOnClickListener(v -> attemptUnlock());
        column.addView(unlockButton);

        TextView signOut = new TextView(this);
        signOut.setText("Sign out");
        signOut.setTextColor(Color.argb(200, 255, 255, 255));
        signOut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        signOut.setPaintFlags(signOut.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        LinearLayout.LayoutParams signOutLp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        signOutLp.topMargin = dp(20);
        signOut.setLayoutParams(signOutLp);
        // Sign-out is confirmed in a dialog before any session data is removed.
        signOut.setOnClickListener(v -> confirmSignOut());
        column.addView(signOut);

        root.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        setContentView(root);
    }

    /**
     * Rounds rather than truncates, e.g. 32 dp at density 1.33 is 42.56, which becomes 43 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    // ============================================================================
    // BIOMETRIC PROMPT FLOW
    // ============================================================================

    private void attemptUnlock() {
        BiometricManager bm = BiometricManager.from(this);

        int strongAuth = BiometricManager.Authenticators.BIOMETRIC_STRONG;
        int credentialAuth = BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        // With the fallback flag on, the mask combines strong biometrics with the device PIN,
        // pattern or password; with it off, only strong biometrics count. showPrompt later tests
        // for the biometric-only value to choose the cancel button and the keystore key.
        int authenticators = LockConfig.ALLOW_DEVICE_CREDENTIAL_FALLBACK
                ? (strongAuth | credentialAuth)
                : strongAuth;

        // Checked with the same mask the prompt will use, so success here means the prompt can run
        // with exactly these authenticators.
        int canAuth = bm.canAuthenticate(authenticators);

        if (canAuth == BiometricManager.BIOMETRIC_SUCCESS) {
            showPrompt(authenticators);
            return;
        }

        // Any non-success result lands here; with no secure screen lock no authenticator can
        // succeed, so the user gets an explanation and a way through instead of a retry message.
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (!km.isDeviceSecure()) {
            showNoScreenLockExplanation();
            return;
        }

        // The device has a screen lock but the check still failed, e.g. no biometric is enrolled
        // while the fallback flag is off; the screen stays up for another tap.
        if (statusText != null) {
            statusText.setText("Could not start the unlock check. Tap Unlock to try again.");
        }
    }

    private void showPrompt(int authenticators) {
        // True only when the mask is exactly BIOMETRIC_STRONG; with the combined mask it is false,
        // so neither a cancel button nor a CryptoObject is used.
        final boolean usingStrongAuth = (authenticators == BiometricManager.Authenticators.BIOMETRIC_STRONG);

        BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock " + LockConfig.APP_NAME)
                .setSubtitle(LockConfig.LOCK_SCREEN_MESSAGE)
                .setAllowedAuthenticators(authenticators);

        // A biometric-only prompt needs an explicit cancel button; prompts that
        // allow the device credential must not set one.
        if (usingStrongAuth) {
            promptBuilder.setNegativeButtonText("Cancel");
        }

        BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();


        // ==========================================================
        // ANDROID KEYSTORE CONFIGURATION
        // ==========================================================
        BiometricPrompt.CryptoObject cryptoObject = null;

        // Only perform the KeyStore lookup for biometric-only prompts.
        if (usingStrongAuth) {
            try {
                // cipher.init raises KeyPermanentlyInvalidatedException once a new biometric is
                // enrolled, because the key was generated with
                // setInvalidatedByBiometricEnrollment.
                cryptoObject = getOrCreateCryptoObject();
            } catch (KeyPermanentlyInvalidatedException e) {
                // Biometric enrollment changed, so the key is permanently invalid.
                // Clear the broken state and sign the user out.
                handleBiometricInvalidation();
                // No prompt is shown; the dialog raised by handleBiometricInvalidation takes over
                // from here.
                return; // Halt execution
            } catch (Exception e) {
                // Fall back to a prompt without a CryptoObject
            }
        }
        // ==========================================================


        BiometricPrompt prompt = new BiometricPrompt(
                this,
                executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // Callbacks arrive on the executor thread, so navigation is posted to the
                        // main thread.
                        runOnUiThread(() -> proceedToApp());
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        runOnUiThread(() -> {
                            if (statusText == null) return;
                            // Lockout leaves the prompt unable to succeed until it ends, so the
                            // message points to waiting or the sign-out link.
                            if (errorCode == BiometricPrompt.ERROR_LOCKOUT
                                    || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                                statusText.setText("Too many attempts. Wait a moment, or sign out below.");
                                return;
                            }
                            // Dismissal by the user, by the system or through the Cancel button is
                            // not shown as an error; the normal lock message is restored.
                            if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                    || errorCode == BiometricPrompt.ERROR_CANCELED
                                    || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                statusText.setText(LockConfig.LOCK_SCREEN_MESSAGE);
                                return;
                            }
                            // Every other error shows the platform's text, e.g. an errString of
                            // "No fingerprints enrolled" becomes "No fingerprints enrolled. Tap
                            // Unlock to try again."
                            statusText.setText(errString + ". Tap Unlock to try again.");
                        });
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // One failed attempt (e.g. unrecognized finger). System UI handles the feedback.
                    }
                }
        );

        // With a CryptoObject the platform authorizes the key-bound cipher only after a strong
        // biometric match; without one, the prompt result alone decides.
        if (cryptoObject != null) {
            prompt.authenticate(promptInfo, cryptoObject);
        } else {
            prompt.authenticate(promptInfo);
        }
    }

    private BiometricPrompt.CryptoObject getOrCreateCryptoObject() throws Exception {
        // load(null) is required before any lookup, since the Android keystore takes no stream or
        // password.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // The key is generated once and reused on later prompts until it is deleted.
        if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Requiring user authentication with no validity window means each use of the cipher
            // needs its own successful prompt, and new fingerprint or face enrollment voids the
            // key.
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    KEYSTORE_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build());
            keyGenerator.generateKey();
        }

        // Android keystore keys carry no password, hence the null.
        SecretKey secretKey = (SecretKey) keyStore.getKey(KEYSTORE_ALIAS, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Encrypt mode with GCM lets the keystore pick a fresh IV, so none is supplied; this is
        // the call that throws for an invalidated key.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        return new BiometricPrompt.CryptoObject(cipher);
    }

    private void handleBiometricInvalidation() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Deleting the invalidated entry lets the next biometric-only prompt generate a new
            // key under the same alias.
            keyStore.deleteEntry(KEYSTORE_ALIAS);
        } catch (Exception ignored) {
            // Ignore cleanup errors
        }

        // The session is wiped before the dialog appears, so the wipe has happened whatever the
        // user does with the dialog.
        clearSession();

        // Posted to the UI thread and not cancelable, so Continue, which calls proceedToApp, is
        // the only way forward.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("Verification changed")
                .setMessage("Your device's fingerprint/face settings changed, so for your safety you'll need to sign in to " + LockConfig.APP_NAME + " again.")
                .setCancelable(false)
                .setPositiveButton("Continue", (dialog, which) -> proceedToApp())
                .show());
    }

    // ============================================================================
    // NO-LOCK FLOW
    // ============================================================================

    private void showNoScreenLockExplanation() {
        if (statusText != null) {
            statusText.setText(
                    "Your phone doesn't have a screen lock (fingerprint, face, or PIN) set up, "
                            + "so " + LockConfig.APP_NAME + " can't add an extra lock on top of it. "
                            + "Set up a screen lock in your phone's Settings to enable this."
            );
        }

        // Without a screen lock the extra lock cannot be enforced, so this button lets the user
        // into the app without a check.
        Button continueButton = new Button(this);
        continueButton.setText("Continue");
        continueButton.setAllCaps(false);
        continueButton.setOnClickListener(v -> proceedToApp());

        // The button is appended to statusText's column, after the existing views; if that parent
        // is not a LinearLayout, no button is added.
        if (statusText != null && statusText.getParent() instanceof LinearLayout) {
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(dp(220), dp(48));
            lp.topMargin = dp(16);
            ((LinearLayout) statusText.getParent()).addView(continueButton, lp);
        }
    }

    // ============================================================================
    // SIGN OUT / SESSION CLEAR
    // ============================================================================

    private void confirmSignOut() {
        new AlertDialog.Builder(this)
                .setTitle("Sign out?")
                .setMessage("This will sign you out of " + LockConfig.APP_NAME + ". You'll need to log in again next time.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Sign out", (dialog, which) -> {
                    // Session data is cleared before proceedToApp, so the next screen starts
                    // without cookies or web storage.
                    clearSession();
                    proceedToApp();
                })
                .show();
    }

    private void clearSession() {
        // Passing null skips the completion callback; flush then writes the cookie store to
        // persistent storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        WebStorage.getInstance().deleteAllData();
        // Removes the stored last-unlock time, so a LockState.isLockRequired check made before the
        // next markUnlockedNow returns true.
        LockState.clear(this);
    }

    // ============================================================================
    // PROCEED TO APP
    // ============================================================================

    private void proceedToApp() {
        // Recording the time first lets LockState.isLockRequired measure its timeout from this
        // unlock, e.g. with 300 seconds the lock is due again 300 000 ms later.
        LockState.markUnlockedNow(this);

        // Start the main screen only if nothing is below this activity in the task.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        // finish removes the lock screen from the back stack so Back cannot return to it; when it
        // was launched over another screen, that screen is revealed.
        finish();
    }
}
