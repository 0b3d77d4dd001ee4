package com.tordenix.rum.android.sdk.widget;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Reads the single fill colour of a solid drawable.
 */
public final class DrawableColorExtractor {

    private DrawableColorExtractor() {
    }

    /**
     * The colour of a ColorDrawable, or of a GradientDrawable filled with one colour (for its
     * current state); null for a gradient or any other drawable.
     */
    public static Integer extractSolidColor(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradient = (GradientDrawable) drawable;
            int[] colors = gradient.getColors();
            if (colors != null && colors.length > 1) {
                return null;
            }
            ColorStateList fill = gradient.getColor();
            if (fill == null) {
                return null;
            }
            return fill.getColorForState(gradient.getState(), fill.getDefaultColor());
        }
        return null;
    }
}
