/*
 * Starts the app from the launcher Intent and checks its WebView and the lock on top, then drives
 * MainActivity through its lifecycle with an ActivityController to check when a return relocks. A
 * return within the timeout starts nothing, a return at the timeout starts LockActivity, a
 * recreate starts nothing, and a restore from saved state into a new activity starts LockActivity.
 * assertStarted is shared with LockActivityTest; each call takes the next started Intent from the
 * shadow's queue.
 */
package com.obbenex.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start from its launcher and the relock on return.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does; the README's start command runs this. */
    @Test
    public void startsFromTheLauncherWithTheLockOnTop() throws Exception {
        // The launcher entry comes from the manifest, so this test covers whatever activity is
        // marked as the launcher, not MainActivity by name.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass fails unless the launcher component is an Activity; the launch Intent is
        // passed so the start matches the real one.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        // buildUi's WebView is the content view's only child.
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow records the last URL passed to loadUrl.
        assertEquals(MainActivity.START_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertStarted(shadowOf(main), LockActivity.class);
        System.out.println("Started " + main.getLocalClassName() + " on " + web.getUrl()
                + ", LockActivity on top");
    }

    @Test
    public void relocksOnReturnOnlyFromTheTimeoutOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity main = shadowOf(controller.get());
        // Drops the Intent from the cold-start lock so the checks below see only relocks.
        main.clearNextStartedActivities();

        LockState.markUnlockedNow(controller.get());
        // onStop sets stopped and onStart then consults LockState; the unlock just marked is
        // inside the timeout, so nothing starts.
        controller.pause().stop().restart().resume();
        assertNull(main.getNextStartedActivity());

        // Backdates the unlock by exactly the timeout, which LockStateTest shows requires the
        // lock.
        LockStateTest.unlockedSecondsAgo(controller.get(), LockConfig.LOCK_TIMEOUT_SECONDS);
        controller.pause().stop().restart().resume();
        assertStarted(main, LockActivity.class);

        // A rotation is no return.
        controller.recreate();
        // The recreated activity must start nothing; this relies on onCreate's
        // getLastNonConfigurationInstance check telling a configuration change apart from a
        // restore.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // The process was killed in the background and the screen comes back from saved state.
        Bundle saved = new Bundle();
        // Saves state and destroys the activity. The fresh activity built below gets that Bundle
        // without a retained instance, so onCreate treats it as a return and skips the cold-start
        // branch, and onStart relocks because the backdated unlock is still past the timeout.
        controller.pause().saveInstanceState(saved).stop().destroy();
        assertStarted(shadowOf(Robolectric.buildActivity(MainActivity.class).setup(saved).get()),
                LockActivity.class);
    }

    /**
     * getNextStartedActivity removes the Intent from the queue; if nothing was started it returns
     * null and this throws instead of failing the assertion.
     */
    static void assertStarted(ShadowActivity activity, Class<?> started) {
        assertEquals(started.getName(),
                activity.getNextStartedActivity().getComponent().getClassName());
    }
}
