/*
 * Shows a cursor-backed list in a fragment. It creates the subclass's adapter, registers itself as
 * that adapter's Listener, and loads rows through a loader whose query comes from buildQuery on
 * the activity's intent. Each load result is swapped into the adapter and decides whether the
 * empty-state layout, progress bar and long-click tip appear. For selection it drives the
 * adapter's action mode: it saves and restores the status bar color, hides the floating button,
 * and, for a mode started from a menu item, shows a bottom button confirming that item. Drags
 * start only from a row's handle, and moveItem decides each move.
 */
package com.tormetia.leader.utils;

import android.animation.Animator;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbCursorLoader;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.TabBaseFragment;

import java.util.Arrays;
import java.util.Set;

public abstract class BaseCursorListFragment<VH extends BaseCursorListAdapter.ViewHolder> extends TabBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        BaseCursorListAdapter.Listener<VH> {

    /**
     * One loader per fragment; restartLoader with this ID drops any earlier query's pending
     * result.
     */
    private static final int LOADER_ID = 555;

    protected RecyclerView recyclerView;

    private BaseCursorListAdapter adapter;

    private ViewGroup layoutActionButton;

    private MenuItem actionModeStartedForMenuItem;

    private boolean showLongClickTip = false;

    private String floatingActionButtonText;

    private boolean hasFloatingActionButton = false;

    private int statusBarColor;

    /**
     * Kept here because the adapter may not exist yet; onCreateView passes it to each new adapter.
     */
    private boolean canReorderItems = false;

    /**
     * Dragging is allowed in all four directions, and swiping is off because the swipe direction
     * mask is 0.
     */
    private ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    // Returning true tells the helper the move took place, and only then is haptic
                    // feedback given; the base moveItem refuses every move, so a subclass must
                    // override it for reordering to do anything.
                    if (BaseCursorListFragment.this.moveItem((VH)viewHolder, (VH)target)) {
                        recyclerView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                }

                @Override
                public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);
                    // The dragged row is dimmed to half opacity; clearView restores full opacity
                    // when the drag ends.
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                        if (viewHolder != null) {
                            viewHolder.itemView.setAlpha(0.5f);
                        }
                    }
                }

                @Override
                public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    super.clearView(recyclerView, viewHolder);
                    viewHolder.itemView.setAlpha(1.0f);
                }

                // Long-press dragging is off, so a drag starts only from a row's handle, through
                // onStartDragging.
                @Override
                public boolean isLongPressDragEnabled() {
                    return false;
                }
            }
    );


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_cursor_list, container, false);
        view.findViewById(R.id.layoutNoData).setVisibility(View.GONE);
        view.findViewById(R.id.layoutHeaderMessage).setVisibility(View.GONE);
        adapter = onCreateAdapter();
        adapter.setListener(this);
        // Passes false because the new adapter has no rows to rebind yet.
        adapter.setCanReorderItems(canReorderItems, false);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.setAdapter(adapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The bottom button replays the menu item stored by startActionMode(MenuItem) as an action
        // click, so a subclass handles that item in onActionItemClicked whether it comes from the
        // toolbar or from this button.
        view.findViewById(R.id.button11).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseCursorListFragment.this.onActionItemClicked(adapter.getActionMode(), actionModeStartedForMenuItem);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the starting state without animation: the floating button follows its flag and
        // the bottom action layout is collapsed.
        showFloatingActionButton(hasFloatingActionButton, false);
        showLayoutActionButton(false, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume and each time the tab becomes visible, so the list reflects
        // changes made elsewhere.
        reloadData();
    }

    @Override
    public void onTabVisibilityChanged(boolean visible) {
        super.onTabVisibilityChanged(visible);
        if (visible) {
            reloadData();
        }
    }

    @Override
    public void onStartDragging(BaseCursorListAdapter.ViewHolder holder) {
        itemTouchHelper.startDrag(holder);
    }

    protected boolean moveItem(VH from, VH to) {
        return false;
    }

    public void reloadData() {
        // Skipped without an activity, because onCreateLoader reads the activity's intent.
        if (getActivity() != null) {
            LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, this);
        }
    }

    public void setShowLongClickTip(boolean showLongClickTip) {
        if (this.showLongClickTip != showLongClickTip) {
            this.showLongClickTip = showLongClickTip;
            View view = getView();
            if (view != null) {
                // Hiding takes effect at once; showing waits for a reload, because onLoadFinished
                // decides whether the tip may appear.
                if (!showLongClickTip) {
                    view.findViewById(R.id.layoutHeaderMessage).setVisibility(View.GONE);
                } else {
                    reloadData();
                }
            }
        }
    }

    public void setHasFloatingActionButton(boolean hasFloatingActionButton, String buttonText) {
        this.hasFloatingActionButton = hasFloatingActionButton;
        this.floatingActionButtonText = buttonText;
        // Before the view exists only the fields are stored and onViewCreated applies them; during
        // action mode the button stays hidden until onDestroyActionMode shows it again.
        if (getView() != null) {
            if (!adapter.isInActionMode()) {
                showFloatingActionButton(hasFloatingActionButton, true);
            }
        }
    }

    public void setCanReorderItems(boolean canReorderItems) {
        this.canReorderItems = canReorderItems;
        if (adapter != null) {
            adapter.setCanReorderItems(canReorderItems, true);
        }
    }

    /**
     * The layout holds two buttons. Empty text picks the one without text; otherwise the text
     * button gets the label. The button not in use is hidden either way. The fragment's view must
     * exist.
     */
    private void showFloatingActionButton(boolean show, boolean withAnimation) {
        View floatingActionButton;
        if (TextUtils.isEmpty(floatingActionButtonText)) {
            getView().findViewById(R.id.floatingActionButtonWithText).setVisibility(View.GONE);
            floatingActionButton = getView().findViewById(R.id.floatingActionButtonWithoutText);
        } else {
            getView().findViewById(R.id.floatingActionButtonWithoutText).setVisibility(View.GONE);
            floatingActionButton = getView().findViewById(R.id.floatingActionButtonWithText);
            ((Button)floatingActionButton).setText(floatingActionButtonText);
        }
        // The click listener is set again on each call, on whichever button is in use.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFloatingButtonClick();
            }
        });

        if (show) {
            if (withAnimation) {
                // When showing, the button becomes visible before it fades in, so the fade can be
                // seen; when hiding, it fades out first and is set GONE only once the fade ends.
                floatingActionButton.setVisibility(View.VISIBLE);
                floatingActionButton.animate().alpha(1.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        floatingActionButton.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {}
                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                }).start();
            } else {
                floatingActionButton.setVisibility(View.VISIBLE);
                floatingActionButton.setAlpha(1.0f);
            }
        } else {
            if (withAnimation) {
                floatingActionButton.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        floatingActionButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).start();
            } else {
                floatingActionButton.setVisibility(View.GONE);
                floatingActionButton.setAlpha(0.0f);
            }
        }
    }

    public void setNoDataImageResource(int imageResId) {
        ImageView image = getView().findViewById(R.id.imageNoData);
        // A resource ID of 0 hides the image.
        if (imageResId == 0) {
            image.setVisibility(View.GONE);
        } else {
            image.setImageResource(imageResId);
            image.setVisibility(View.VISIBLE);
        }
    }

    public void setNoDataTitle(String title) {
        TextView textView = getView().findViewById(R.id.textNoDataTitle);
        if (TextUtils.isEmpty(title)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(title);
        }
    }

    public void setNoDataSubtitle(String title) {
        TextView textView = getView().findViewById(R.id.textNoDataSubtitle);
        // A default subtitle is set first, then replaced by the given text, or the view is hidden
        // when that text is empty.
        textView.setText(getString(R.string.fragment_reminders_no_data_message));
        if (TextUtils.isEmpty(title)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(title);
        }
    }

    public Button getNoDataButton() {
        return getView().findViewById(R.id.buttonNoData);
    }

    protected abstract BaseCursorListAdapter onCreateAdapter();

    @Override
    public void onItemClicked(VH item, boolean actionModeStarted) {
        // Outside action mode a click does nothing here; inside it the row's check is toggled.
        if (actionModeStarted) {
            boolean isChecked = !adapter.isItemChecked(item.getItemId());
            adapter.setItemChecked(item, isChecked);
        }
    }

    @Override
    public boolean onItemLongClicked(VH item) {
        // The row is checked only when this long click starts a new action mode; while a mode is
        // already active the long click is not consumed.
        boolean actionModeStarted = startActionMode();
        if (actionModeStarted) {
            adapter.setItemChecked(item, true);
            return true;
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ID) {
            // The progress bar appears only if a load is still running one second after the loader
            // is created, so fast loads show no spinner; onLoadFinished and onLoaderReset hide it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        if (LoaderManager.getInstance(getActivity()).hasRunningLoaders()) {
                            View view = getView();
                            if (view != null) {
                                view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }, 1000);
            // The first element of buildQuery's result is the selection and the rest are its
            // arguments: {"done = ? AND list = ?", "0", "3"} gives that selection and arguments
            // ["0", "3"]. A null or empty array gives an empty selection and null arguments.
            String[] query = buildQuery(getActivity().getIntent());
            String selection = "";
            if (query != null && query.length > 0) {
                selection = query[0];
            }
            String[] selectionArgs = null;
            if (query != null && query.length > 1) {
                selectionArgs = Arrays.copyOfRange(query, 1, query.length);
            }
            return new DbCursorLoader(getActivity(), selection, selectionArgs);
        }

        // Other loader IDs get no loader.
        return null;
    }

    protected abstract String[] buildQuery(Intent intent);

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            boolean hasData = data.getCount() > 0;
            view.findViewById(R.id.layoutNoData).setVisibility(hasData ? View.GONE : View.VISIBLE);
            // The tip needs the flag on and at least one row, plus either fewer than 4 on the
            // enterActionMode counter or fewer than 20 launches; with the counter at 4 and 25
            // launches it stays hidden.
            if (showLongClickTip && hasData && (Prefs.getShowedMessageID(getActivity(), "enterActionMode") < 4 || Prefs.getLaunchCount(getActivity()) < 20)) {
                view.findViewById(R.id.layoutHeaderMessage).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.layoutHeaderMessage).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor from the adapter, so the list shows no rows.
        adapter.swapCursor(null);
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    protected void onFloatingButtonClick() {

    }

    private void showLayoutActionButton(boolean show, boolean animated) {
        layoutActionButton = getView().findViewById(R.id.layoutActionButton);
        ViewGroup.LayoutParams layoutParams = layoutActionButton.getLayoutParams();
        // The layout is shown or collapsed through its height, WRAP_CONTENT or 0, not through its
        // visibility.
        layoutParams.height = show ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        layoutActionButton.setLayoutParams(layoutParams);

        if (show) {
            Button button = getView().findViewById(R.id.button11);
            // Needs actionModeStartedForMenuItem to be set. The button takes the item's title and
            // is enabled only while at least one row is checked.
            button.setText(actionModeStartedForMenuItem.getTitle());
            boolean enabled = getCheckedItemsCount() > 0;
            getView().findViewById(R.id.button11).setEnabled(enabled);
        }
    }

    public boolean startActionMode() {
        // Started without a menu item, so no bottom button is shown and onDestroyActionMode skips
        // collapsing it.
        actionModeStartedForMenuItem = null;
        return adapter.startActionMode();
    }

    public boolean startActionMode(MenuItem menuItem) {
        // Stored before starting and cleared again if the adapter refuses, so a failed start
        // leaves no item behind.
        actionModeStartedForMenuItem = menuItem;
        boolean started = adapter.startActionMode();
        if (!started) {
            actionModeStartedForMenuItem = null;
        } else {
            showLayoutActionButton(true, true);
        }
        return started;
    }

    public void endActionMode() {
        adapter.endActionMode();
    }

    public int getItemsCount() {
        return adapter.getItemCount();
    }

    public int getCheckedItemsCount() { return adapter.getCheckedItemsCount(); }

    public final Set<Long> getCheckedItemsIds() {
        return adapter.getCheckedItemsIds();
    }

    public void setAllItemsChecked(boolean allItemsChecked) {
        // Starts a mode if none is running; if that fails, for example with no listener or
        // activity, nothing is checked.
        if (!adapter.isInActionMode()) {
            startActionMode();
        }
        if (adapter.isInActionMode()) {
            adapter.setAllItemsChecked(allItemsChecked);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Formats R.string.x_selected with the current checked count; onItemCheckedStateChanged
        // refreshes it after each change.
        mode.setTitle(getString(R.string.x_selected, adapter.getCheckedItemsCount()));

        // Adds one to the counter that onLoadFinished compares against 4.
        Prefs.setShowedMessageID(getActivity(), "enterActionMode", 1);

        // The current color is saved before the accent color replaces it, so onDestroyActionMode
        // can put it back.
        statusBarColor = getActivity().getWindow().getStatusBarColor();
        getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        if (hasFloatingActionButton) {
            showFloatingActionButton(false, true);
        }

        MenuCompat.setGroupDividerEnabled(menu, true);

        mode.getMenuInflater().inflate(R.menu.action_mode_base_list, menu);
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem selectAllMenuItem = menu.findItem(R.id.actionSelectAll);
        if (selectAllMenuItem == null) {
            return false;
        }
        // When every row is checked the item offers to unselect all: 5 of 5 checked shows
        // unselect, 4 of 5 shows select.
        if (adapter.getCheckedItemsCount() == adapter.getItemCount()) {
            selectAllMenuItem.setTitle(R.string.action_unselect_all);
            selectAllMenuItem.setIcon(R.drawable.action_unselect_all);
        } else {
            selectAllMenuItem.setTitle(R.string.action_select_all);
            selectAllMenuItem.setIcon(R.drawable.action_select_all);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The fragment's options-menu handling gets the item first, so an item handled there never
        // reaches the select-all check.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.actionSelectAll) {
            // Checks every row unless all are already checked, in which case every check is
            // removed.
            adapter.setAllItemsChecked(adapter.getCheckedItemsCount() != adapter.getItemCount());
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // When this runs, the adapter has already cleared the checked IDs and its stored mode.
        getActivity().getWindow().setStatusBarColor(statusBarColor);
        if (hasFloatingActionButton) {
            showFloatingActionButton(true, true);
        }
        // The bottom button layout is collapsed only for a mode started from a menu item.
        if (actionModeStartedForMenuItem != null) {
            showLayoutActionButton(false, true);
            actionModeStartedForMenuItem = null;
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long itemId, boolean isChecked) {
        mode.setTitle(getString(R.string.x_selected, adapter.getCheckedItemsCount()));
        if (actionModeStartedForMenuItem != null) {
            boolean enabled = getCheckedItemsCount() > 0;
            getView().findViewById(R.id.button11).setEnabled(enabled);
        }
        // Invalidating reruns onPrepareActionMode, which updates the select-all item for the new
        // count.
        mode.invalidate();
    }

    public MenuItem getActionModeStartedForMenuItem() {
        return actionModeStartedForMenuItem;
    }

    protected BaseCursorListAdapter<VH> getAdapter() {
        return adapter;
    }
}
