/*
 * Stand-in for com.sccomponents.gauges.ScGauge (sc-gauges is not served).
 * A gauge view: its high value is a percentage, animated by getHighValueAnimator() and reported to
 * the OnEventListener; it carries a ScWriter feature that writes the text tokens along the gauge.
 */
package com.sccomponents.gauges;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class ScGauge extends View {

    final List<ScFeature> mFeatures = new ArrayList<>();
    private final ScWriter mWriter;
    private final ValueAnimator mHighValueAnimator = new ValueAnimator();
    /** A percentage, 0 to 100. */
    float mHighValue;
    private OnEventListener mOnEventListener;

    public ScGauge(Context context) {
        this(context, null);
    }

    public ScGauge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScGauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mWriter = new ScWriter(context);
        mFeatures.add(mWriter);
        mHighValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mHighValue = (Float) animation.getAnimatedValue();
                if (mOnEventListener != null) {
                    mOnEventListener.onValueChange(mHighValue, mHighValue);
                }
                invalidate();
            }
        });
    }

    /** The first feature of the class given, or null. */
    public ScFeature findFeature(Class<?> classRef) {
        for (ScFeature feature : mFeatures) {
            if (classRef.isInstance(feature)) {
                return feature;
            }
        }
        return null;
    }

    /** Written by the ScWriter, one token to each equal part of the gauge. */
    public void setTextTokens(String... tokens) {
        mWriter.setTokens(tokens);
        invalidate();
    }

    public void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    public ValueAnimator getHighValueAnimator() {
        return mHighValueAnimator;
    }

    /** Animates the high value to the percentage given (0 to 100). */
    public void setHighValue(float percentage) {
        mHighValueAnimator.cancel();
        mHighValueAnimator.setFloatValues(mHighValue, Math.max(0f, Math.min(100f, percentage)));
        mHighValueAnimator.start();
    }

    public static float percentageToValue(float percentage, float startValue, float endValue) {
        return startValue + (endValue - startValue) * percentage / 100f;
    }

    public interface OnEventListener {
        /** The stand-in has no value range of its own, so value is the percentage too. */
        void onValueChange(float value, float percentage);
    }
}
