/*
 * Stand-in for com.sccomponents.gauges.ScArcGauge (sc-gauges is not served).
 * Draws the arc, the arc up to the high value and the writer's text. The arc is the upper half of
 * the circle inscribed in the view inside its padding, from 180 degrees (left) clockwise to 360
 * (right); its centre is the centre of the view.
 */
package com.sccomponents.gauges;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

public class ScArcGauge extends ScGauge {

    private static final float ANGLE_START = 180f;
    private static final float ANGLE_SWEEP = 180f;

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public ScArcGauge(Context context) {
        this(context, null);
    }

    public ScArcGauge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScArcGauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(strokeWidth);
        mArcPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        mValuePaint.setStyle(Paint.Style.STROKE);
        mValuePaint.setStrokeWidth(strokeWidth);
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        mValuePaint.setColor(a.getColor(0, Color.rgb(0x30, 0x80, 0xD0)));
        a.recycle();
    }

    public float percentageToAngle(float percentage) {
        return ANGLE_START + ANGLE_SWEEP * percentage / 100f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float inset = mArcPaint.getStrokeWidth() / 2f;
        final float left = getPaddingLeft() + inset;
        final float top = getPaddingTop() + inset;
        final float right = getWidth() - getPaddingRight() - inset;
        final float bottom = getHeight() - getPaddingBottom() - inset;
        final float radius = Math.min(right - left, bottom - top) / 2f;
        if (radius <= 0) {
            return;
        }
        final float cx = (left + right) / 2f;
        final float cy = (top + bottom) / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawArc(mOval, ANGLE_START, ANGLE_SWEEP, false, mArcPaint);
        if (mHighValue > 0) {
            canvas.drawArc(mOval, ANGLE_START, ANGLE_SWEEP * mHighValue / 100f, false, mValuePaint);
        }
        for (ScFeature feature : mFeatures) {
            feature.draw(canvas, mOval, ANGLE_START, ANGLE_SWEEP);
        }
    }
}
