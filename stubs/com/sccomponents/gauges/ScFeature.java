/*
 * Stand-in for com.sccomponents.gauges.ScFeature (sc-gauges is not served).
 * Something a gauge draws along its arc.
 */
package com.sccomponents.gauges;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class ScFeature {

    abstract void draw(Canvas canvas, RectF oval, float startAngle, float sweepAngle);
}
