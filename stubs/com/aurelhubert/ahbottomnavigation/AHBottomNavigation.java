/*
 * Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigation (ahbottomnavigation 2.2.0 is
 * built on the old support library). A bottom bar of plain views: one tab (icon and title) for each
 * item the AHBottomNavigationAdapter adds from a menu, the selected one in the accent colour, the
 * others in the inactive colour, and a badge on a tab for setNotification.
 */
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends FrameLayout {

    private final LinearLayout mTabs;
    private final List<ImageView> mIcons = new ArrayList<>();
    private final List<TextView> mTitles = new ArrayList<>();
    private final List<TextView> mBadges = new ArrayList<>();
    private int mCurrentItem;
    private int mAccentColor = Color.rgb(0x3F, 0x51, 0xB5);
    private int mInactiveColor = Color.rgb(0x74, 0x74, 0x74);
    private int mNotificationBackgroundColor = Color.RED;
    private boolean mForceTint = true;
    private TitleState mTitleState = TitleState.SHOW_WHEN_ACTIVE;
    private OnTabSelectedListener mTabSelectedListener;
    private OnNavigationPositionListener mNavigationPositionListener;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTabs = new LinearLayout(context);
        addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));
        setBackgroundColor(Color.WHITE);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Adds a tab; used by AHBottomNavigationAdapter. */
    void addItem(CharSequence title, Drawable icon) {
        final int position = mIcons.size();
        final FrameLayout tab = new FrameLayout(getContext());
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(position, true);
            }
        });

        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        final ImageView iconView = new ImageView(getContext());
        iconView.setImageDrawable(icon != null ? icon.mutate() : null);
        content.addView(iconView, new LinearLayout.LayoutParams(dp(24), dp(24)));
        final TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setSingleLine(true);
        content.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tab.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final TextView badge = new TextView(getContext());
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(4), 0, dp(4), 0);
        badge.setVisibility(GONE);
        final LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        badgeParams.setMargins(dp(14), dp(4), 0, 0);
        tab.addView(badge, badgeParams);

        mTabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        mIcons.add(iconView);
        mTitles.add(titleView);
        mBadges.add(badge);
        updateItems();
    }

    /** Removes the tabs; used by AHBottomNavigationAdapter. */
    void removeAllItems() {
        mTabs.removeAllViews();
        mIcons.clear();
        mTitles.clear();
        mBadges.clear();
        mCurrentItem = 0;
    }

    private void updateItems() {
        for (int i = 0; i < mIcons.size(); i++) {
            final int color = i == mCurrentItem ? mAccentColor : mInactiveColor;
            if (mForceTint) {
                mIcons.get(i).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                mIcons.get(i).clearColorFilter();
            }
            mTitles.get(i).setTextColor(color);
            mTitles.get(i).setVisibility(mTitleState == TitleState.ALWAYS_SHOW || i == mCurrentItem ? VISIBLE : GONE);
            final GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setColor(mNotificationBackgroundColor);
            badgeBackground.setCornerRadius(dp(8));
            mBadges.get(i).setBackground(badgeBackground);
        }
    }

    /**
     * Selects the tab at position. With useCallback the OnTabSelectedListener is asked first (told
     * whether the tab was already selected) and the tab is selected only if it returns true.
     */
    public void setCurrentItem(int position, boolean useCallback) {
        if (position < 0 || position >= mIcons.size()) {
            return;
        }
        if (useCallback && mTabSelectedListener != null
                && !mTabSelectedListener.onTabSelected(position, position == mCurrentItem)) {
            return;
        }
        mCurrentItem = position;
        updateItems();
    }

    /** Shows title on the tab at itemPosition as a badge; null or empty hides it. */
    public void setNotification(String title, int itemPosition) {
        if (itemPosition < 0 || itemPosition >= mBadges.size()) {
            return;
        }
        final TextView badge = mBadges.get(itemPosition);
        badge.setText(title);
        badge.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        mAccentColor = color;
        updateItems();
    }

    public void setInactiveColor(int color) {
        mInactiveColor = color;
        updateItems();
    }

    /** Whether the icons take the accent and inactive colours. */
    public void setForceTint(boolean forceTint) {
        mForceTint = forceTint;
        updateItems();
    }

    public void setTitleState(TitleState titleState) {
        mTitleState = titleState;
        updateItems();
    }

    public void setNotificationBackgroundColor(int color) {
        mNotificationBackgroundColor = color;
        updateItems();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mTabSelectedListener = listener;
    }

    public void setOnNavigationPositionListener(OnNavigationPositionListener listener) {
        mNavigationPositionListener = listener;
    }

    /** The bar moves only by its translation; the listener is told the new y. */
    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY);
        if (mNavigationPositionListener != null) {
            mNavigationPositionListener.onPositionChange((int) translationY);
        }
    }

    /** SHOW_WHEN_ACTIVE (the default) shows only the selected tab's title. */
    public enum TitleState {
        SHOW_WHEN_ACTIVE, ALWAYS_SHOW
    }

    public interface OnTabSelectedListener {
        /** Returns whether the tab may be selected. */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    public interface OnNavigationPositionListener {
        void onPositionChange(int y);
    }
}
