package com.tordenix.rum.android.sdk.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.tordenix.rum.android.sdk.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

/**
 * Copies drawables for later encoding, or draws and encodes them at once.
 */
public class DrawableResolver {

    public static final String TAG = "DrawableResolver";

    /**
     * An independent copy of the drawable in its current state with the same bounds, or null
     * when it has no constant state to copy from.
     */
    public Drawable copyDrawable(Drawable drawable, String identifier) {
        if (drawable == null) {
            return null;
        }
        try {
            Drawable.ConstantState cs = drawable.getConstantState();
            if (cs == null) {
                Logger.debug(TAG, "No constant state to copy %s", identifier);
                return null;
            }
            Drawable copy = cs.newDrawable().mutate();
            copy.setState(drawable.getState());
            copy.setBounds(drawable.getBounds());
            return copy;
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to copy %s: %s", identifier, e.getMessage());
            return null;
        }
    }

    /**
     * Draws the drawable at its intrinsic size (else its bounds) into a bitmap and encodes it as
     * PNG. The resource id is the MD5 of the encoded bytes. Null when the drawable has no size.
     */
    public ImageResource resolve(Drawable drawable, String identifier) {
        if (drawable == null) {
            return null;
        }
        Rect bounds = drawable.copyBounds();
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : bounds.width();
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : bounds.height();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
        } finally {
            // The live drawable keeps its own bounds.
            drawable.setBounds(bounds);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        byte[] bytes = out.toByteArray();
        return new ImageResource(md5Hex(bytes), identifier, bytes.length);
    }

    private static String md5Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
