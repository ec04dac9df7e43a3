/*
 * Makes an arc gauge whose text writer, if one is present, has its token offset moved by 0 and -19
 * dp, converted to pixels. The adjustment runs once, in every constructor; if no ScWriter feature
 * exists at that point, nothing changes.
 */
package com.tormetia.leader.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.sccomponents.gauges.ScArcGauge;
import com.sccomponents.gauges.ScWriter;

public class MyArcGauge extends ScArcGauge {
    public MyArcGauge(Context context) {
        super(context);
        init();
    }

    public MyArcGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyArcGauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        ScWriter writer = (ScWriter) findFeature(ScWriter.class);
        if (writer != null) {
            writer.setTokenOffset(0, Utils.dp2px(getContext(), -19));
        }
    }
}
