/*
 * Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager (ahbottomnavigation
 * 2.2.0 extends the old support library's ViewPager). The androidx ViewPager with swiping off, as
 * the library has it by default: pages change through the bottom bar.
 */
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class AHBottomNavigationViewPager extends ViewPager {

    public AHBottomNavigationViewPager(Context context) {
        super(context);
    }

    public AHBottomNavigationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
