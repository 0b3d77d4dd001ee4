/*
 * Returns the root views of the windows attached in this process. From API 29 (Q) on it calls the
 * public WindowInspector API. Earlier releases instead read the mViews field of
 * WindowManagerGlobal by reflection, and the class, instance and field handles are cached in
 * static fields after the first successful lookup. Any throwable on either path is logged and
 * turns into an empty list, so callers never have to handle a failure.
 */
package com.tordenix.rum.android.sdk.window;

import android.os.Build;
import android.view.View;
import android.view.inspector.WindowInspector;

import com.tordenix.rum.android.sdk.logging.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GlobalWindowViews {

    public static final String TAG = "SRWindowInspector";

    /**
     * Reflection handles are filled lazily by collectViewsReflectively and reused on later calls;
     * null means the lookup has not succeeded yet.
     */
    public static Class<?> windowManagerClass;
    public static Object windowManagerInstance;
    public static Field viewsField;

    public static List<View> getGlobalViews() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<View> globalViews = WindowInspector.getGlobalWindowViews();
                // A null result from the platform is normalised to an immutable empty list.
                return globalViews == null ? Collections.emptyList() : globalViews;
            }
            return collectViewsReflectively();
        } catch (Throwable t) {
            Logger.error(TAG, "Failed to retrieve global decor views: %s", t.getMessage());
            return Collections.emptyList();
        }
    }

    public static List<View> collectViewsReflectively() throws Exception {
        if (windowManagerClass == null) {
            windowManagerClass = Class.forName("android.view.WindowManagerGlobal");
        }
        if (windowManagerInstance == null) {
            Method getInstance = windowManagerClass.getMethod("getInstance");
            windowManagerInstance = getInstance.invoke(null);
        }
        if (viewsField == null) {
            viewsField = windowManagerClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
        }
        // getInstance returned null, and because windowManagerInstance stays null it is looked up
        // again on the next call.
        if (windowManagerInstance == null) {
            return Collections.emptyList();
        }

        Object viewsValue = viewsField.get(windowManagerInstance);
        List<View> result = new ArrayList<>();

        // The field's runtime type differs across releases (a List on some, an array on others),
        // so each shape is accepted and any non-View or null entries are skipped.
        if (viewsValue instanceof List) {
            for (Object item : (List<?>) viewsValue) {
                if (item instanceof View) {
                    result.add((View) item);
                }
            }
        } else if (viewsValue instanceof View[]) {
            for (View view : (View[]) viewsValue) {
                if (view != null) {
                    result.add(view);
                }
            }
        } else if (viewsValue instanceof Object[]) {
            for (Object item : (Object[]) viewsValue) {
                if (item instanceof View) {
                    result.add((View) item);
                }
            }
        }
        return result;
    }
}
