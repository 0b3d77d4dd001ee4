/*
 * Draws the scan overlay: each draw recomputes the frame from the view's current size and
 * VinConfig's ratios, dims everything outside it, then draws the green outline on top.
 * setIsVertical switches between the two layouts and redraws.
 */
package com.telnero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.telnero.utils.VinConfig;

/**
 * 识别框：框外半透明遮罩，框线为绿色。框的位置取自 VinConfig 的比例，与交给识别核心的识别区域一致
 * （预览宽度对应本 View 的高度，预览高度对应本 View 的宽度）。
 */
public class VinScanRectView extends View {
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private boolean isVertical = true;

    public VinScanRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(Color.argb(128, 0, 0, 0));
        framePaint.setColor(Color.GREEN);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * true：竖屏识别框（横跨整个宽度）；false：横屏识别框（居中的竖条）
     */
    public void setIsVertical(boolean isVertical) {
        this.isVertical = isVertical;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (isVertical) {
            // In a 1080x2400 view, the portrait frame is (0, 720, 1080, 1080): the full width,
            // between 30% and 45% of the height.
            frame.set(0, (int) (height * VinConfig.TOP_V_SCALE), width, (int) (height * VinConfig.BUTTOM_V_SCALE));
        } else {
            // The ratios swap axes here, with TOP_H_SCALE insetting left and right and
            // LEFT/RIGHT_H_SCALE bounding top and bottom; at 1080x2400 this gives (378, 480, 702,
            // 1920).
            frame.set((int) (width * VinConfig.TOP_H_SCALE), (int) (height * VinConfig.LEFT_H_SCALE),
                    width - (int) (width * VinConfig.TOP_H_SCALE), (int) (height * VinConfig.RIGHT_H_SCALE));
        }
        // Top and bottom strips cover the full width and the side strips only the frame's height;
        // in portrait the side strips are empty because the frame spans the whole width.
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(frame, framePaint);
    }
}
