package com.tordenix.rum.android.sdk.widget;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.tordenix.rum.android.sdk.drawable.CapturedDrawable;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.capture.sessionreplay.mapper.WireframeMapper;
import com.tordenix.rum.capture.sessionreplay.model.Wireframe;

import java.util.Collections;
import java.util.List;

/**
 * Maps AndroidX SwitchCompat. The class is only there when the app has AndroidX appcompat, so its
 * parts are read by reflection.
 */
public final class SwitchCompatMapper {

    public static final String TAG = "SwitchCompatMapper";

    private SwitchCompatMapper() {
    }

    /**
     * Reads the track and thumb drawables, their tints and the text colour, and builds the switch
     * through the mapper. Empty when they cannot be read.
     */
    public static List<Wireframe> map(WireframeMapper mapper, View view, long id,
                                      int x, int y, int w, int h,
                                      List<CapturedDrawable> drawables) {
        try {
            Drawable track = (Drawable) invoke(view, "getTrackDrawable");
            Drawable thumb = (Drawable) invoke(view, "getThumbDrawable");
            ColorStateList trackTints = (ColorStateList) invoke(view, "getTrackTintList");
            ColorStateList thumbTints = (ColorStateList) invoke(view, "getThumbTintList");
            int textColor = (Integer) invoke(view, "getCurrentTextColor");
            return mapper.buildSwitchParts(view, track, thumb, trackTints, thumbTints, textColor,
                    id, x, y, w, h, drawables);
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to read SwitchCompat: %s", e.getMessage());
            return Collections.emptyList();
        }
    }

    private static Object invoke(View view, String name) throws Exception {
        return view.getClass().getMethod(name).invoke(view);
    }
}
