/*
 * Shows one bitmap fitted into the view with a movable, resizable crop frame over it, and maps
 * that frame back to bitmap pixels on request. layoutImage computes the fit scale, the displayed
 * image rectangle and the initial frame whenever the bitmap or the view size changes. The touch
 * handler then moves or resizes the frame, keeping it inside the image rectangle. getCropRect
 * divides by the same scale to map view coordinates back.
 */
package com.telnero.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 显示图像（等比缩放居中）和裁剪框。拖动框内移动裁剪框，拖动框角调整大小。
 */
public class VinCropView extends View {
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Where the scaled bitmap is drawn, in view pixels; the frame is always kept inside it.
     */
    private final RectF imageRect = new RectF();
    private final RectF frame = new RectF();
    /**
     * touchSize, 24 dp, is the half-width of each corner's grab zone; minSize, 72 dp, is the
     * smallest side a resize allows, and with both sides at least that long the four corner zones
     * cannot overlap.
     */
    private final float touchSize, minSize;
    private Bitmap bitmap;
    /**
     * View pixels per bitmap pixel, set by layoutImage; it stays 0 until a bitmap and a non-zero
     * view size have both been seen.
     */
    private float scale;
    /** 拖动的框角：0 左上，1 右上，2 左下，3 右下；-1 移动整个框；-2 无 */
    private int dragCorner = -2;
    private float lastX, lastY;

    public VinCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSize = 24 * density;
        minSize = 3 * touchSize;
        maskPaint.setColor(Color.argb(128, 0, 0, 0));
        framePaint.setColor(Color.GREEN);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The view may not have a size yet; in that case layoutImage returns early and
        // onSizeChanged does the layout later.
        layoutImage(getWidth(), getHeight());
        invalidate();
    }

    /**
     * 裁剪框在原图中的位置（像素）
     */
    public Rect getCropRect() {
        // Needs a bitmap and a completed layout, since bitmap is dereferenced and scale is a
        // divisor; an image at (0,555) with scale 0.27 and frame (108,852,972,1068) maps to
        // Rect(400,1100,3600,1900).
        Rect rect = new Rect(Math.round((frame.left - imageRect.left) / scale), Math.round((frame.top - imageRect.top) / scale),
                Math.round((frame.right - imageRect.left) / scale), Math.round((frame.bottom - imageRect.top) / scale));
        // intersect clips the rectangle to the bitmap in place; with no overlap, or an empty
        // result, the whole bitmap is used instead.
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || rect.isEmpty()) {
            rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return rect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage(w, h);
    }

    /**
     * 图像等比缩放居中；裁剪框初始为图像宽度的 80%、高度为其 1/4 的居中横条
     */
    private void layoutImage(int width, int height) {
        if (bitmap == null || width == 0 || height == 0) {
            return;
        }
        // The smaller ratio wins so the whole bitmap fits; a 4000x3000 bitmap in a 1080x1920 view
        // gives scale min(0.27, 0.64) = 0.27, so 1080x810 centred with its top at 555.
        scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        float imgW = bitmap.getWidth() * scale, imgH = bitmap.getHeight() * scale;
        imageRect.set((width - imgW) / 2, (height - imgH) / 2, (width + imgW) / 2, (height + imgH) / 2);
        // Continuing that example, frameW = 864 and frameH = min(216, 648) = 216, giving frame
        // (108,852,972,1068); the 80% height cap matters only for images more than four times as
        // wide as they are tall.
        float frameW = imgW * 0.8f, frameH = Math.min(frameW / 4, imgH * 0.8f);
        frame.set(imageRect.centerX() - frameW / 2, imageRect.centerY() - frameH / 2,
                imageRect.centerX() + frameW / 2, imageRect.centerY() + frameH / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Of the four mask strips, top and bottom span the full image width while left and right
        // span only the frame's height, so no area is darkened twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, maskPaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, maskPaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, maskPaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragCorner = findCorner(x, y);
                lastX = x;
                lastY = y;
                // The gesture is claimed only when it starts on a corner or inside the frame;
                // otherwise the later events of that gesture are not delivered here.
                return dragCorner != -2;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                lastX = x;
                lastY = y;
                if (dragCorner == -1) {
                    // 整个框在图像范围内平移
                    dx = Math.max(imageRect.left - frame.left, Math.min(dx, imageRect.right - frame.right));
                    dy = Math.max(imageRect.top - frame.top, Math.min(dy, imageRect.bottom - frame.bottom));
                    frame.offset(dx, dy);
                } else if (dragCorner >= 0) {
                    // Corners 0 and 2 move the left edge and corners 1 and 3 the right; each edge
                    // stops at the image edge and at minSize from the opposite edge.
                    if (dragCorner == 0 || dragCorner == 2) {
                        frame.left = Math.max(imageRect.left, Math.min(frame.left + dx, frame.right - minSize));
                    } else {
                        frame.right = Math.min(imageRect.right, Math.max(frame.right + dx, frame.left + minSize));
                    }
                    if (dragCorner == 0 || dragCorner == 1) {
                        frame.top = Math.max(imageRect.top, Math.min(frame.top + dy, frame.bottom - minSize));
                    } else {
                        frame.bottom = Math.min(imageRect.bottom, Math.max(frame.bottom + dy, frame.top + minSize));
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset, so a move without a fresh down changes nothing.
                dragCorner = -2;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int findCorner(float x, float y) {
        // Corners are tested before the frame body, in dragCorner's numbering, so a touch near a
        // corner resizes rather than moves.
        float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.left, frame.bottom}, {frame.right, frame.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(x - corners[i][0]) < touchSize && Math.abs(y - corners[i][1]) < touchSize) {
                return i;
            }
        }
        return frame.contains(x, y) ? -1 : -2;
    }
}
