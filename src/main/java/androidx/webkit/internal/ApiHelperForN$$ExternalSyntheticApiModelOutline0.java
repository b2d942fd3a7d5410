/*
 * Static helpers that build touch-delegate info and a tracing-config builder, and set an editor's
 * accepted content MIME types, each with one independent platform call.
 */
package androidx.webkit.internal;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import java.util.Map;

public final class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    /**
     * Hands the map straight to the constructor, with no checks here.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Stores the caller's array reference itself, so later edits to that array show through.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
