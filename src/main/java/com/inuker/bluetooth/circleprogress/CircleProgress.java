/*
 * Draws a grey track arc with a green arc over it in the same rectangle; setValue stores the value
 * and invalidates the view, so onDraw repaints with the new share.
 */
package com.inuker.bluetooth.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills the value's share of a full scale of 100 (the SOC in percent), clockwise
 * from the top.
 */
public class CircleProgress extends View {

    /**
     * Angles are in degrees as Canvas.drawArc takes them, with 0 at three o'clock and growing
     * clockwise, so 270 is twelve o'clock.
     */
    protected float fStartAngle = 270;
    protected float fSweepAngle = 360;
    private float fValue = 0;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(16);
    }

    public void setValue(float value) {
        fValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets 10 px on each side so the 16 px stroke, which is centred on the oval's edge, is
        // not clipped.
        mRect.set(10, 10, getWidth() - 10, getHeight() - 10);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mRect, fStartAngle, fSweepAngle, false, mPaint);
        mPaint.setColor(Color.GREEN);
        // The sweep scales with the value: 87.5 gives 360 × 87.5 / 100 = 315°.
        canvas.drawArc(mRect, fStartAngle, fSweepAngle * fValue / 100f, false, mPaint);
    }
}
