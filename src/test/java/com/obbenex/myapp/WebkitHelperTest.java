/*
 * Calls the three static m overloads of ApiHelperForN$$ExternalSyntheticApiModelOutline0 under
 * Robolectric and asserts on what each leaves behind: the touch delegate info's region count and
 * region, the tracing mode of the built TracingConfig, and the MIME type array on the EditorInfo.
 */
package com.obbenex.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Region;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import androidx.webkit.internal.ApiHelperForN$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The androidx.webkit.internal helper's three calls.
 */
@RunWith(RobolectricTestRunner.class)
public class WebkitHelperTest {

    @Test
    public void buildsTouchDelegateInfoAndTracingConfigAndSetsMimeTypes() {
        // A 10 by 10 region that the info must give back equal.
        Region region = new Region(0, 0, 10, 10);
        View view = new View(RuntimeEnvironment.getApplication());
        AccessibilityNodeInfo.TouchDelegateInfo info =
                ApiHelperForN$$ExternalSyntheticApiModelOutline0.m(Collections.singletonMap(region, view));
        assertEquals(1, info.getRegionCount());
        assertEquals(region, info.getRegionAt(0));

        // The value returned here is used as a TracingConfig builder: the mode is set on it and
        // then it is built.
        TracingConfig config = ApiHelperForN$$ExternalSyntheticApiModelOutline0.m()
                .setTracingMode(TracingConfig.RECORD_CONTINUOUSLY).build();
        assertEquals(TracingConfig.RECORD_CONTINUOUSLY, config.getTracingMode());

        EditorInfo editorInfo = new EditorInfo();
        String[] types = {"image/png", "image/gif"};
        ApiHelperForN$$ExternalSyntheticApiModelOutline0.m(editorInfo, types);
        // assertSame requires the very same array reference, not a copy with equal contents.
        assertSame(types, editorInfo.contentMimeTypes);
    }
}
