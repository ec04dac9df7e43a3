/*
 * Makes a ScrollView that is never taller than a set height. The limit comes from the max_height
 * layout attribute, 200 pixels if that attribute is absent, or from setMaxHeight. During
 * measurement the parent's height spec is swapped for an AT_MOST spec built from that limit. With
 * the one-argument constructor no attributes are read, so the limit stays 0 until setMaxHeight is
 * called.
 */
package com.tormetia.leader.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.tormetia.leader.R;

public class MaxHeightScrollView extends ScrollView {
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs,
                               int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            // The default of 200 is already in pixels and is not converted from dp.
            maxHeight = styledAttrs.getDimensionPixelSize(R.styleable.MaxHeightScrollView_max_height, 200);
            styledAttrs.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is dropped completely, so the view can grow up to maxHeight
        // even when the parent offers less room.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMaxHeight(int maxHeight) {
        // Changes nothing on screen by itself; the new limit applies at the next measure pass.
        this.maxHeight = maxHeight;
    }

}
