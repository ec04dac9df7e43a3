/*
 * Binds rows of a database cursor to a RecyclerView and keeps a set of checked row IDs for a
 * contextual action mode. Column 0 of the cursor is read as each row's stable ID. The adapter acts
 * as its own ActionMode callback: it updates its own state first, then passes each callback on to
 * its Listener. Clicks, long clicks, checked-state changes and drag starts from a row's handle are
 * all reported to that Listener, which must be set before startActionMode can succeed. Subclasses
 * fill each row through the abstract onBindViewHolder(VH, Cursor) and may show checked state
 * through onSetViewHolderCheckedState.
 */
package com.tormetia.leader.utils;

import android.database.Cursor;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseCursorListAdapter<VH extends BaseCursorListAdapter.ViewHolder>
        extends RecyclerView.Adapter<VH>
        implements ActionMode.Callback {

    private Listener mListener;

    private AppCompatActivity mActivity;

    private ActionMode mActionMode;

    /**
     * True only while a non-null cursor is held; while false the adapter reports zero rows and the
     * lookup and bind methods throw.
     */
    private boolean mDataValid;

    private int mRowIDColumn;

    private Cursor mCursor;

    private boolean canReorderItems = false;

    /** The set of checked items IDs in ActionMode */
    private Set<Long> mCheckedItems = new HashSet<>();

    public BaseCursorListAdapter(AppCompatActivity activity, Cursor c) {
        // Stable IDs come from column 0 of the cursor, which lets RecyclerView keep item identity
        // across the full rebinds this adapter requests.
        setHasStableIds(true);
        mActivity = activity;
        swapCursor(c);
    }

    public void setCanReorderItems(final boolean canReorderItems, final boolean notifyChange) {
        // The flag change and, with notifyChange, the full rebind run later, on the looper of the
        // calling thread, so the flag is not yet applied when this returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                BaseCursorListAdapter.this.canReorderItems = canReorderItems;
                if (notifyChange)
                    notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        if (mDataValid) {
            return mCursor.getCount();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        if (!mDataValid) {
            throw new IllegalStateException(
                    "Cannot lookup item id when cursor is in invalid state.");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position
                    + " when trying to get an item id");
        }
        return mCursor.getLong(mRowIDColumn);
    }

    /**
     * Returns the shared cursor moved to the given row, not a separate object, so the caller must
     * read what it needs before anything else moves the cursor, such as a bind or getItemId.
     */
    public Cursor getItem(int position) {
        if (!mDataValid) {
            throw new IllegalStateException(
                    "Cannot lookup item id when cursor is in invalid state.");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position
                    + " when trying to get an item id");
        }
        return mCursor;
    }

    public void swapCursor(Cursor cursor) {
        // Passing the cursor already held does nothing, so no rebind is triggered.
        if (cursor == mCursor) {
            return;
        }
        if (cursor != null) {
            mCursor = cursor;
            mRowIDColumn = 0; // Always ID field
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            // The removal is announced with the old count before the cursor is dropped, because
            // getItemCount reads it; with 12 rows this reports rows 0 to 11 removed.
            notifyItemRangeRemoved(0, getItemCount());
            mCursor = null;
            mRowIDColumn = -1;
            mDataValid = false;
        }
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("Cannot bind view holder when cursor is in invalid state.");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position
                    + " when trying to bind view holder");
        }

        // Listeners are set again on every bind and capture this holder, so a recycled holder
        // reports the row it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onItemClicked(holder, isInActionMode());
                            }
                        }
                    }
        );
        holder.itemView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mListener != null) {
                            return mListener.onItemLongClicked(holder);
                        }
                        return false;
                    }
                }
        );

        View reorderDragView = holder.getReorderDragView();
        if (reorderDragView != null) {
            reorderDragView.setVisibility(canReorderItems ? View.VISIBLE : View.GONE);
        }
        onBindViewHolder(holder, mCursor);
        // Checked state is looked up by the row's stable ID, not its position, so checks stay with
        // a row when rows move or reload with the same IDs.
        onSetViewHolderCheckedState(holder, isItemChecked(holder.getItemId()));
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    public int getCheckedItemsCount() {
        return mCheckedItems.size();
    }

    public boolean isItemChecked(long itemId) {
        return mCheckedItems.contains(itemId);
    }

    /**
     * Checking walks every cursor row and adds its ID. The cursor is left past the last row, and
     * every later lookup moves it explicitly first. The listener gets position and ID -1 to mark a
     * change to all rows.
     */
    public void setAllItemsChecked(boolean doCheck) {
        if (doCheck) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                mCheckedItems.add(mCursor.getLong(mRowIDColumn));
                mCursor.moveToNext();
            }
        } else {
            mCheckedItems.clear();
        }
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onItemCheckedStateChanged(mActionMode, -1, -1, doCheck);
        }

    }

    public void setItemChecked(VH holder, boolean check) {
        // A request for the state the item already has returns early, so the listener hears only
        // real changes.
        if (check == isItemChecked(holder.getItemId())) {
            return;
        }
        if (check) {
            mCheckedItems.add(holder.getItemId());
        } else {
            mCheckedItems.remove(holder.getItemId());
        }
        onSetViewHolderCheckedState(holder, check);
        if (mListener != null) {
            mListener.onItemCheckedStateChanged(mActionMode, holder.getAdapterPosition(), holder.getItemId(), check);
        }
    }

    /**
     * Fails when a mode is already active or when no activity or listener is set;
     * startSupportActionMode returning null also counts as not started.
     */
    public boolean startActionMode() {
        boolean started = false;
        if (mActionMode != null) {
            return started;
        }

        if (mActivity != null && mListener != null) {
            mActionMode = mActivity.startSupportActionMode(this);
        }
        if (mActionMode != null) {
            started = true;
        }
        return started;
    }

    public void endActionMode() {
        if (mActionMode == null) {
            return;
        }
        // Finishing the mode leads to onDestroyActionMode, which clears the checked IDs and the
        // stored mode.
        mActionMode.finish();

    }

    /**
     * These callbacks run only after startActionMode, which needs a listener, so mListener is set
     * whenever they are reached.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Rebinds every row so rows can reflect that selection has begun.
        notifyDataSetChanged();
        return mListener.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return mListener.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return mListener.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The mode is cleared and the checks dropped before the listener runs, so the listener
        // already sees zero checked items and isInActionMode false.
        mActionMode = null;
        mCheckedItems.clear();
        notifyDataSetChanged();
        mListener.onDestroyActionMode(mode);
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    /**
     * Returns the live set the adapter keeps; it is emptied when the action mode ends.
     */
    public final Set<Long> getCheckedItemsIds() {
        return mCheckedItems;
    }

    public boolean isInActionMode() {
        return mActionMode != null;
    }

    public void onSetViewHolderCheckedState(VH viewHolder, boolean checked) {

    }

    /**
     * An inner class, so each holder reaches its adapter's listener to report drag starts; a
     * subclass that returns a handle view from getReorderDragView gets press-and-hold dragging on
     * it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private boolean isLongPress = false;

        public ViewHolder(final View itemView) {
            super(itemView);
            View v = getReorderDragView();
            if (v != null) {
                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {
                        // A press on the handle starts a 250 ms timer. Releasing or cancelling
                        // before it fires clears isLongPress, so the timer then does nothing.
                        // Holding past 250 ms gives haptic feedback and asks the listener to start
                        // dragging.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            isLongPress = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isLongPress) {
                                        isLongPress = false;
                                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                                                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                                        if (mListener != null) {
                                            mListener.onStartDragging(ViewHolder.this);
                                        }
                                    }
                                }
                            }, 250);
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            isLongPress = false;
                        }

                        // Consuming every event on the handle keeps the touch from reaching the
                        // row's own click and long-click listeners.
                        return true;
                    }
                });
            }
        }

        /**
         * Returns no handle by default, so no touch listener is attached and onBindViewHolder
         * skips the handle's visibility.
         */
        public View getReorderDragView() {
            return null;
        }
    }

    /**
     * Extends ActionMode.Callback so the adapter can pass its action-mode callbacks straight
     * through.
     */
    interface Listener<VH extends BaseCursorListAdapter.ViewHolder>
            extends ActionMode.Callback {
        void onItemClicked(VH holder, boolean actionModeIsStarted);
        boolean onItemLongClicked(VH holder);
        void onStartDragging(VH holder);
        /**
         * position is the adapter position, or -1 for a bulk change of all rows.
         */
        void onItemCheckedStateChanged(ActionMode mode, int position, long itemId, boolean isChecked);
    }


    /**
     * While no listener is set, clicks, long clicks and checked-state changes are not reported and
     * startActionMode fails.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

}
