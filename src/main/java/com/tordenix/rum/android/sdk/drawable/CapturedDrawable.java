package com.tordenix.rum.android.sdk.drawable;

import android.graphics.drawable.Drawable;

import com.tordenix.rum.capture.sessionreplay.model.Wireframe;

/**
 * A copy of a view's drawable taken while mapping, kept with the wireframe that shows it so it
 * can be encoded later.
 */
public class CapturedDrawable {
    public final Wireframe wireframe;
    public final Drawable drawable;
    public final String identifier;

    public CapturedDrawable(Wireframe wireframe, Drawable drawable, String identifier) {
        this.wireframe = wireframe;
        this.drawable = drawable;
        this.identifier = identifier;
    }
}
