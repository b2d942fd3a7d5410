package com.obbenex.myapp;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's start and main screen: the web app in a WebView, with the
 * native lock screen (LockActivity) put in front of it as LockConfig says.
 */
public class MainActivity extends AppCompatActivity {

    /** The web app's address; https://example.com/ stands in for the real site. */
    static final String START_URL = "https://example.com/";

    /**
     * True from onStop until the next onStart. onStart relocks only while it is set, so the first
     * onStart after a fresh onCreate never relocks.
     */
    private boolean stopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Brought back after the process was killed in the background: a return, as in onStart.
        stopped = savedInstanceState != null && getLastNonConfigurationInstance() == null;
        buildUi();
        // A rotation also brings saved state, so only a start with no saved state locks here. A
        // restore after a process kill is locked from onStart.
        if (savedInstanceState == null
                && LockConfig.ENABLE_APP_LOCK && LockConfig.REQUIRE_LOCK_ON_COLD_START) {
            showLock();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (stopped && LockConfig.ENABLE_APP_LOCK
                && LockState.isLockRequired(this, LockConfig.LOCK_TIMEOUT_SECONDS)) {
            showLock();
        }
        // Cleared after the check so that a later onStart with no onStop in between does not lock
        // again.
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    // ============================================================================
    // UI — built in code
    // ============================================================================

    private void buildUi() {
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Keep the web app's links inside this screen.
        webView.setWebViewClient(new WebViewClient());
        // The tests find this WebView as the content view's first child, so wrapping it in a
        // layout breaks them.
        setContentView(webView);
        webView.loadUrl(START_URL);
    }

    // ============================================================================
    // LOCK GATE
    // ============================================================================

    private void showLock() {
        startActivity(new Intent(this, LockActivity.class));
    }
}
