/*
 * Stand-in for com.sccomponents.gauges.ScWriter (sc-gauges is not served).
 * Writes the gauge's text tokens along its arc, each centred on an equal part of it; the token
 * offset moves them along (x) and across (y, negative is outside the arc) the arc.
 */
package com.sccomponents.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;

public class ScWriter extends ScFeature {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private String[] mTokens = new String[0];
    private float mOffsetX;
    private float mOffsetY;

    ScWriter(Context context) {
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
    }

    void setTokens(String... tokens) {
        mTokens = tokens != null ? tokens : new String[0];
    }

    public void setTokenOffset(float x, float y) {
        mOffsetX = x;
        mOffsetY = y;
    }

    @Override
    void draw(Canvas canvas, RectF oval, float startAngle, float sweepAngle) {
        final float part = sweepAngle / Math.max(1, mTokens.length);
        for (int i = 0; i < mTokens.length; i++) {
            mPath.reset();
            mPath.addArc(oval, startAngle + part * i, part);
            canvas.drawTextOnPath(mTokens[i], mPath, mOffsetX, mOffsetY, mPaint);
        }
    }
}
