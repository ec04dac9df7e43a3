/*
 * Shared behaviour for the customer list screens. Subclasses supply the query, and this class
 * builds the row adapter, opens a customer when a row is tapped, and turns selection-mode menu
 * items and per-row buttons into bulk operations. Each row button wraps its single id in a set, so
 * it follows the same path as a multi-row selection. Most bulk operations go through
 * ManageCustomerActivity with a callback that closes selection mode and reloads the list. A
 * customer can also be opened from outside through presentCustomerId, which stores the request,
 * triggers a reload and acts on it when onLoadFinished next finds that customer's row.
 */
package com.tormetia.leader.ui.tabs;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.loader.content.Loader;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.EditCustomerLabelsActivity;
import com.tormetia.leader.ui.ManageCustomerActivity;
import com.tormetia.leader.utils.BaseCursorListAdapter;
import com.tormetia.leader.utils.BaseCursorListFragment;

import java.util.HashSet;
import java.util.Set;

/**
 * Base class for fragments that handle a list of some number of customers
 */
public abstract class BaseCustomersListFragment extends BaseCursorListFragment<BaseCustomersListAdapter.ViewHolder>
        implements BaseCustomersListAdapter.Actions {

    /**
     * Both flags are copied into the adapter by onCreateAdapter, so a subclass must set them
     * before the adapter is built; later changes do not reach an adapter that already exists.
     */
    protected boolean mWatermarkArchives = true;
    protected boolean mShowReminder = false;

    /**
     * Pending request from presentCustomerId, where -1 means none. The two flags below say whether
     * the customer screen should then also open note editing or a new reminder.
     */
    private long mPresentCustomerId = -1;
    private boolean mPresentCustomerIdEdit = false;
    private boolean mPresentCustomerIdAddReminder = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every customer list gets an options menu and a long-click hint, with drag reordering
        // turned off.
        setHasOptionsMenu(true);
        setShowLongClickTip(true);
        setCanReorderItems(false);
    }


    @Override
    protected BaseCursorListAdapter onCreateAdapter() {
        return new BaseCustomersListAdapter((AppCompatActivity) getActivity(), this, mWatermarkArchives, mShowReminder);
    }


    /**
     * Opening is deferred. The id is only looked for once reloadData delivers a fresh cursor to
     * onLoadFinished, which then scrolls to the row and opens the customer.
     */
    public void presentCustomerId(long customerId, boolean editNotes, boolean addReminder) {
        mPresentCustomerId = customerId;
        mPresentCustomerIdEdit = editNotes;
        mPresentCustomerIdAddReminder = addReminder;
        reloadData();
    }


    @Override
    public void onItemClicked(BaseCustomersListAdapter.ViewHolder holder, boolean isInActionMode) {
        // During selection mode a tap goes to the base class; otherwise it opens the customer
        // screen with neither notes nor reminder.
        if (isInActionMode)
            super.onItemClicked(holder, isInActionMode);

        else
            manageCustomer(holder.getItemId(), false, false);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);

        // Scans the freshly loaded rows for the pending customer id. The matching row's cursor
        // position is used as the list position, so a match at row 7 scrolls to item 7 before the
        // customer screen opens.
        if (mPresentCustomerId != -1)
        {
            if (cursor.moveToFirst())
                do
                {
                    final long itemId = cursor.getLong(cursor.getColumnIndex("x_customer_id"));
                    if (itemId == mPresentCustomerId)
                    {
                        final int pos = cursor.getPosition();
                        recyclerView.scrollToPosition(pos);
                        manageCustomer(itemId, mPresentCustomerIdEdit, mPresentCustomerIdAddReminder);
                        break;
                    }
                }
                while (cursor.moveToNext());

            // Cleared whether or not a match was found, so a request for a customer absent from
            // this list is dropped and later reloads do not reopen it.
            mPresentCustomerId = -1;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.options_base_customers_list, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Select starts an empty selection mode. Share starts one tied to its menu item, which
            // onCreateActionMode uses to skip the bulk-action menu.
            case R.id.actionSelect:
                startActionMode();
                return true;

            case R.id.actionShare:
                startActionMode(item);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);

        // Only a mode started without a menu item gets the full bulk-action menu; the share mode
        // keeps whatever the base class puts in it.
        if (getActionModeStartedForMenuItem() == null)
            mode.getMenuInflater().inflate(R.menu.action_mode_base_customers_list, menu);

        return true;
    }


    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        // Base-class actions win, and only items it does not handle are treated as bulk operations
        // on the checked ids.
        if (super.onActionItemClicked(mode, item))
            return true;

        final Set<Long> customersIds = getCheckedItemsIds();

        switch (item.getItemId())
        {
            case R.id.actionDelete:
                deleteCustomers(customersIds);
                break;

            case R.id.actionHide:
                hideCustomers(customersIds);
                break;

            case R.id.actionUnhide:
                unhideCustomers(customersIds);
                break;

            case R.id.actionMoveToLeads:
                addLeads(customersIds);
                break;

            case R.id.actionAddCustomer:
                addCustomers(customersIds);
                break;

            case R.id.actionClearMissedCall:
                final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearMissedCalls(customersIds);
                    }
                };

                // The confirmation shows once. The flag is set before the dialog appears, so even
                // a cancelled prompt counts, and later clears run at once through a direct call
                // with a null dialog.
                if (Prefs.getShowedRemoveMissedCallMessage(getActivity()))
                    handler.onClick(null, 0);
                else
                {
                    Prefs.setShowedRemoveMissedCallMessage(getActivity(), true);
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.prompt_message_remove_missed_call)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, handler)
                            .setNeutralButton(android.R.string.cancel, null)
                            .show();
                }
                break;

            case R.id.actionLabels:
                editLabels(customersIds);
                break;

            case R.id.actionMessage:
                messagePhones(customersIds);
                break;

            case R.id.actionEmail:
                emailPhones(customersIds);
                break;

            case R.id.actionShare:
                shareCustomers(customersIds);
                break;

            // Unknown items return false so the caller can handle them.
            default:
                return false;
        }

        return true;
    }


    /**
     * Copies the ids into an array for intent extras and the static helpers, in the set's
     * iteration order; an empty set gives an empty array.
     */
    private long[] convert(Set<Long> set) {
        final long[] longs = new long[set.size()];

        int idx = 0;
        for (long l : set)
        {
            longs[idx] = l;
            idx++;
        }

        return longs;
    }


    /**
     * Each of these hands the ids to ManageCustomerActivity with a callback that closes selection
     * mode and reloads the list; when the callback runs is up to that helper.
     */
    protected void deleteCustomers(Set<Long> customersIds) {
        ManageCustomerActivity.deleteCustomers(getActivity(), convert(customersIds), new Runnable() {
            @Override
            public void run() {
                endActionMode();
                reloadData();
            }
        });
    }


    protected void hideCustomers(Set<Long> customersIds) {
        ManageCustomerActivity.hideCustomers(getActivity(), convert(customersIds), new Runnable() {
            @Override
            public void run() {
                endActionMode();
                reloadData();
            }
        });
    }


    protected void unhideCustomers(Set<Long> customersIds) {
        ManageCustomerActivity.unhideCustomers(getActivity(), convert(customersIds), new Runnable() {
            @Override
            public void run() {
                endActionMode();
                reloadData();
            }
        });
    }


    protected void addLeads(Set<Long> customersIds) {
        ManageCustomerActivity.addLeads(getActivity(), convert(customersIds), new Runnable() {
            @Override
            public void run() {
                endActionMode();
                reloadData();
            }
        });
    }


    protected void addCustomers(Set<Long> customersIds) {
        ManageCustomerActivity.addCustomers(getActivity(), convert(customersIds), new Runnable() {
            @Override
            public void run() {
                endActionMode();
                reloadData();
            }
        });
    }


    /**
     * Loads each customer separately and clears its flag, then reloads once at the end.
     */
    protected void clearMissedCalls(Set<Long> customersIds) {
        for (long customerId : customersIds)
        {
            final Customer customer = DbHelper.getInstance(getActivity()).getCustomer(customerId);
            customer.clearMissedCall(getActivity());
        }

        reloadData();
    }


    /**
     * The label editor receives every id as a long[] under "customersIds".
     */
    protected void editLabels(Set<Long> customersIds) {
        final Intent intent = new Intent(getActivity(), EditCustomerLabelsActivity.class);
        intent.putExtra("customersIds", convert(customersIds));
        startActivity(intent);
    }


    protected void messagePhones(Set<Long> customersIds) {
        ManageCustomerActivity.messageCustomers(getActivity(), convert(customersIds));
    }


    protected void emailPhones(Set<Long> customersIds) {
        ManageCustomerActivity.emailCustomers(getActivity(), convert(customersIds));
    }


    protected void shareCustomers(Set<Long> customersIds) {
        ManageCustomerActivity.shareCustomers(getActivity(), convert(customersIds));
    }


    /**
     * Saves the favourite state at once, but the reload is posted on a Handler to run one second
     * later.
     */
    protected void favoritePerson(long customerId, boolean fav) {

        Customer.setIsFavorite(getActivity(), customerId, fav);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadData();
            }
        }, 1000);
    }


    /**
     * Starts the customer screen for the id, then asks ManageCustomerActivity for the follow-up
     * step. When both flags are true, only note editing is requested.
     */
    protected void manageCustomer(long customerId, boolean editNotes, boolean addReminder) {
        final Intent intent = new Intent(getActivity(), ManageCustomerActivity.class);
        intent.putExtra("customerId", customerId);
        startActivity(intent);

        if (editNotes)
            ManageCustomerActivity.editNotes(getActivity(), customerId, true);
        else if (addReminder)
            ManageCustomerActivity.addReminder(getActivity(), customerId);
    }


    /**
     * Wraps one row's id so the row buttons can reuse the bulk-operation methods.
     */
    Set<Long> toSet(long customerId) {
        final Set<Long> set = new HashSet<>(1);
        set.add(customerId);
        return set;
    }


    
    // ----------------- BaseCustomersListAdapter.Actions --------------------


    @Override
    public void pinClicked(BaseCustomersListAdapter.ViewHolder holder, boolean isFavorite) {
        // Each row button acts on the id returned by the holder's getItemId.
        favoritePerson(holder.getItemId(), isFavorite);
    }


    @Override
    public void deleteClicked(BaseCustomersListAdapter.ViewHolder holder) {
        deleteCustomers(toSet(holder.getItemId()));
    }


    @Override
    public void hideClicked(BaseCustomersListAdapter.ViewHolder holder) {
        hideCustomers(toSet(holder.getItemId()));
    }


    @Override
    public void unhideClicked(BaseCustomersListAdapter.ViewHolder holder) {
        unhideCustomers(toSet(holder.getItemId()));
    }


    @Override
    public void addClicked(BaseCustomersListAdapter.ViewHolder holder) {
        addCustomers(toSet(holder.getItemId()));
    }
}
