/*
 * Keeps at most one list row expanded, remembered by adapter position rather than by view, so the
 * state survives row views being recycled. Each row view is tagged with its current position
 * through initialize or updateConvertView, and initialize also records the view so that later open
 * and close calls can reach every row shown. Actual expand and collapse work is handed to the
 * adapter through ListItemStateManagerInterface. A view must be tagged before toggleItem, openItem
 * or closeItem is called on it.
 */
package com.tormetia.leader.utils;

import android.view.View;

import com.tormetia.leader.R;

import java.util.HashSet;
import java.util.Set;

public class ListItemExpandedStateManager {
    private ListItemStateManagerInterface mBaseAdapter;
    private final int INVALID_POSITION = -1;
    /**
     * Holds the one open position, or -1 when none is open.
     */
    private int mOpenPosition = INVALID_POSITION;
    /**
     * Only grows: every view passed to initialize stays here, so closeAllExcept and closeAllItems
     * also collapse recycled views.
     */
    private Set<View> mShownLayouts = new HashSet<>();


    public ListItemExpandedStateManager(ListItemStateManagerInterface adapter) {
        if (adapter == null) {
            throw new IllegalArgumentException("Adapter can not be null");
        }
        this.mBaseAdapter = adapter;
    }

    public void initialize(View convertView, int position) {
        convertView.setTag(R.id.expandedItemStateManager, position);
        this.mShownLayouts.add(convertView);
    }

    /**
     * Call on each rebind: the view's position changes, so its state is set again without
     * animation to match whether the new position is open.
     */
    public void updateConvertView(View convertView, int position) {
        convertView.setTag(R.id.expandedItemStateManager, position);

        if (isOpen(position)) {
            this.mBaseAdapter.expandableLayout_expand(convertView, false);
        } else {
            this.mBaseAdapter.expandableLayout_collapse(convertView, false);
        }
    }


    private int getPosition(View convertView) {
        // Unboxes the tag, so a view never passed to initialize or updateConvertView throws a
        // NullPointerException here.
        return (Integer) convertView.getTag(R.id.expandedItemStateManager);
    }

    public void toggleItem(View convertView, boolean anim) {
        if (isOpen(getPosition(convertView))) {
            closeItem(convertView, anim);
        } else {
            openItem(convertView, anim);
        }
    }

    public void openItem(View convertView, boolean anim) {
        int position = getPosition(convertView);

        // Other rows always collapse with animation, whatever anim says; only the row being opened
        // follows the caller's flag.
        closeAllExcept(convertView, true);
        mOpenPosition = position;

        this.mBaseAdapter.expandableLayout_expand(convertView, anim);
    }

    public void closeItem(View convertView, boolean anim) {
        int position = getPosition(convertView);

        // Clears the open position only if this row was the open one, so closing some other row
        // leaves it alone.
        if (mOpenPosition == position) {
            mOpenPosition = INVALID_POSITION;
        }

        this.mBaseAdapter.expandableLayout_collapse(convertView, anim);
    }

    private void closeAllExcept(View exceptView, boolean anim) {
        for (View v : mShownLayouts) {
            if (v != exceptView) {
                this.mBaseAdapter.expandableLayout_collapse(v, anim);
            }
        }
    }

    public void closeAllItems(boolean anim) {
        mOpenPosition = INVALID_POSITION;
        for (View v : mShownLayouts) {
            this.mBaseAdapter.expandableLayout_collapse(v, anim);
        }
    }

    public boolean isOpen(int position) {
        return mOpenPosition == position;
    }

    /**
     * Sets the position only and touches no view; rows show it at their next updateConvertView.
     */
    public void openItem(int openPosition) {
        mOpenPosition = openPosition;
    }

    public interface ListItemStateManagerInterface {
        void expandableLayout_expand(View v, boolean animate);

        void expandableLayout_collapse(View v, boolean animate);
    }

}
