/*
 * Shows reminders, including completed ones only on the one load that follows the Show completed
 * option. Completion toggles from the adapter are saved straight to the database through DbHelper.
 * After each load the adapter's toggle cache is cleared and the title shows the count.
 * presentReminderId requests a reload, and once the data arrives it scrolls to that reminder and
 * opens its customer screen if it has one. Clicking a reminder opens the customer screen when it
 * has a customer, otherwise the reminder editor.
 */
package com.tormetia.leader.ui.tabs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Reminder;
import com.tormetia.leader.ui.EditReminderActivity;
import com.tormetia.leader.ui.ManageCustomerActivity;
import com.tormetia.leader.utils.BaseCursorListAdapter;
import com.tormetia.leader.utils.BaseCursorListFragment;

public class RemindersListFragment extends BaseCursorListFragment<RemindersListAdapter.ViewHolder> implements RemindersListAdapter.Actions {

    private boolean mShowCompleted = false;
    /**
     * -1 means no reminder is waiting to be presented; any other id is used and then reset by the
     * next onLoadFinished.
     */
    private long mPresentReminderId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle (R.string.nav_reminders);
        setHasOptionsMenu(true);

        setHasFloatingActionButton(true, getString(R.string.button_new_reminder));
        setShowLongClickTip(false);
        // Reordering and the long-click tip are both off for this list; onItemLongClicked below
        // also declines long clicks.
        setCanReorderItems(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        setNoDataImageResource(R.drawable.reminder);
        setNoDataTitle(getString(R.string.fragment_reminders_no_data_title));
        setNoDataSubtitle(getString(R.string.fragment_reminders_no_data_message));
    }

    @Override
    protected BaseCursorListAdapter onCreateAdapter() {
        // The fragment passes itself as the Actions listener, so checkbox toggles reach
        // onCompletedChanged.
        return new RemindersListAdapter((AppCompatActivity) getActivity(), this);
    }

    @Override
    protected void onFloatingButtonClick() {
        startActivity(new Intent (getActivity(), EditReminderActivity.class));
    }

    @Override
    public void onItemClicked(RemindersListAdapter.ViewHolder holder, boolean isInActionMode) {
        if (isInActionMode == true)
            super.onItemClicked (holder, isInActionMode);
        else
            manageReminder(holder.reminder);
    }

    @Override
    public void onCompletedChanged(RemindersListAdapter.ViewHolder holder) {
        // The toggled reminder is written at once without reloading; until the next load the
        // adapter's cache keeps the displayed state.
        DbHelper helper = DbHelper.getInstance(getActivity());
        helper.updateReminder (holder.reminder);
    }

    private void manageReminder(Reminder reminder) {
        // A reminder tied to a customer opens the customer screen and gets no editor of its own
        // from here.
        if (reminder.customerId > 0) {
            Intent intent = new Intent (getActivity(), ManageCustomerActivity.class);
            intent.putExtra("customerId", reminder.customerId);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(getActivity(), EditReminderActivity.class);
            intent.putExtra("reminderId", reminder.id);
            startActivity(intent);
        }
    }

    public void presentReminderId(long reminderId) {
        mPresentReminderId = reminderId;

        reloadData();
    }

    @Override
    protected String[] buildQuery(Intent intent) {
        // mShowCompleted is the only argument that changes from one load to the next.
        return DbHelper.getRemindersQuery(true, mShowCompleted, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.options_reminders_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.showCompleted:
                // buildQuery reads the flag during this reload and onLoadFinished resets it, so
                // completed reminders stay visible only until the next load.
                mShowCompleted = true;
                reloadData();
                return (true);
            default:
                return (super.onOptionsItemSelected(item));
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // Resetting here makes any later reload, such as one from presentReminderId, hide
        // completed reminders again. The toggle cache is cleared next because each toggle was
        // already saved to the database before this load.
        mShowCompleted = false;

        ((RemindersListAdapter)getAdapter()).clearCheckedCache();

        int count = getItemsCount();

        // Zero gets its own title string instead of a count formatted as 0.
        if (count == 0)
            setTitle(getString(R.string.title_reminders_none));
        else
            setTitle(getString(R.string.title_reminders_count, count));

        // The cursor is walked from the start, comparing each _id with the requested id, and the
        // matching cursor position is used as the list position to scroll to.
        if (mPresentReminderId != -1) {
            if (data.moveToFirst()) {
                do {
                    long reminderId = data.getLong(data.getColumnIndex("_id"));

                    if (reminderId == mPresentReminderId) {
                        int position = data.getPosition();

                        recyclerView.scrollToPosition(position);

                        Reminder reminder = new Reminder (data);

                        // Only reminders with a customer open a screen here; the others are just
                        // scrolled into view.
                        if (reminder.customerId > 0)
                            manageReminder(reminder);

                        break;
                    }
                } while (data.moveToNext() == true);
            }

            // Cleared whether or not the id was found, so a reminder missing from the results is
            // not searched for again on later loads.
            mPresentReminderId = -1;
        }
    }

    @Override
    public boolean onItemLongClicked(RemindersListAdapter.ViewHolder holder) {
        // Long clicks are declined here without calling the base class handler.
        return false;
    }
}
