/*
 * Main customer list, loaded with the order stored in Prefs and titled with the row count. From
 * the options menu the user can change the order, toggle label display and clear missed calls for
 * everyone. A floating button opens the contact editor for a new customer, and when the list is
 * empty a button starts an import through MainActivity, which may be followed by a one-off dialog.
 * Selection mode inherits the base bulk actions but hides the hide, unhide and add-customer items.
 */
package com.tormetia.leader.ui.tabs;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.EditContactActivity;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.utils.MessageDialog;

import java.util.Set;

/**
 * Shows all customers in your customer list
 */
public class CustomersListFragment extends BaseCustomersListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the floating button with its label; its clicks arrive in onFloatingButtonClick.
        setHasFloatingActionButton(true, getString(R.string.button_new_customer));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setNoDataImageResource(R.drawable.person);
        setNoDataTitle(getString(R.string.fragment_done_calls_no_data_title));
        setNoDataSubtitle(getString(R.string.fragment_done_calls_no_data_message));

        // The no-data view's button is made visible here and used to start an import.
        final Button emptyButton = getNoDataButton();
        emptyButton.setVisibility(View.VISIBLE);
        emptyButton.setText(R.string.menu_import_customers_leads);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).importData(new MainActivity.OnImportFromContactsCompleted() {
                    @Override
                    public void onImportFromContactsCompleted(int importCount) {
                        // The follow-up dialog appears only if at least one contact was imported
                        // and the stored value for "didSelectAllCustomers" is below 3. One is
                        // added to the value before the dialog shows.
                        if (importCount > 0)
                            if (Prefs.getShowedMessageID(getActivity(), "didSelectAllCustomers") < 3)
                            {
                                Prefs.setShowedMessageID(getActivity(), "didSelectAllCustomers", 1);

                                new Runnable() {
                                    @Override
                                    public void run() {

                                        // The dialog has a cancel button and can be dismissed, and
                                        // its OK button has no action of its own.
                                        new MessageDialog(getActivity(), false)
                                                .setHasCancelButton(true)
                                                .setCancelable(true)
                                                .setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.good_job))
                                                .setTitle(getString(R.string.prompt_after_import_customers2_title))
                                                .setMessage(getString(R.string.prompt_after_import_customers2_message))
                                                .addActionButton(getString(android.R.string.ok), MessageDialog.ActionButtonType.NORMAL, null)
                                                .show();
                                    }
                                }.run();
                            }
                    }
                });
            }
        });
    }


    @Override
    protected String[] buildQuery(Intent contentIntent) {
        // The stored list order picks the query, so changing it and reloading re-sorts the list.
        return DbHelper.getCustomersQuery(Prefs.getCustomersListOrder(getActivity()));
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);

        // The title counts every row in the cursor, and zero rows use a separate string rather
        // than a count of 0.
        final int count = cursor.getCount();
        if (count == 0)
            setTitle(R.string.title_customers_none);
        else
            setTitle(getString(R.string.title_customers_count, count));
    }


    @Override
    protected void onFloatingButtonClick() {
        final Intent intent = new Intent(getActivity(), EditContactActivity.class);
        startActivity(intent);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.options_customers_list, menu);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Check states mirror the stored preferences each time the menu is prepared.
        menu.findItem(R.id.showLabels).setChecked(Prefs.getLabelsShowInCustomersList(getActivity()));

        // The order items form a single-choice group, where setChecked checks the item whatever
        // its argument, so only the stored order's item is set.
        final Prefs.ListOrder listOrder = Prefs.getCustomersListOrder(getActivity());
        // Any order other than Alphabet or DateAdded maps to the DateEvent item.
        menu.findItem(listOrder == Prefs.ListOrder.Alphabet ? R.id.listOrderAlphabet
                : listOrder == Prefs.ListOrder.DateAdded ? R.id.listOrderDateAdded : R.id.listOrderDateEvent).setChecked(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.clearMissedCalls:
                // Uses the same one-time confirmation as the base class, but clears missed calls
                // through DbHelper as a whole rather than for selected ids.
                final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DbHelper.getInstance(getActivity()).clearMissedCalls(true, false);
                        reloadData();
                    }
                };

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
                // After the break the item also goes to the base handler, whose result is
                // returned.
                break;

            // Each order item stores its choice and reloads, and buildQuery reads it back.
            case R.id.listOrderAlphabet:
                Prefs.setCustomersListOrder(getActivity(), Prefs.ListOrder.Alphabet);
                reloadData();
                return true;

            case R.id.listOrderDateAdded:
                Prefs.setCustomersListOrder(getActivity(), Prefs.ListOrder.DateAdded);
                reloadData();
                return true;

            case R.id.listOrderDateEvent:
                Prefs.setCustomersListOrder(getActivity(), Prefs.ListOrder.DateEvent);
                reloadData();
                return true;

            case R.id.showLabels:
                // Flips the stored flag and reloads.
                Prefs.setLabelsShowInCustomersList(getActivity(), !Prefs.getLabelsShowInCustomersList(getActivity()));
                reloadData();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void addLeads(Set<Long> customersIds) {
        super.addLeads(customersIds);
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The base class inflates the bulk-action menu only for modes not started from a menu
        // item, so each item may be missing and is null-checked before being hidden.
        final boolean res = super.onCreateActionMode(mode, menu);

        MenuItem item = menu.findItem(R.id.actionHide);
        if (item != null)
            item.setVisible(false);

        item = menu.findItem(R.id.actionUnhide);
        if (item != null)
            item.setVisible(false);

        item = menu.findItem(R.id.actionAddCustomer);
        if (item != null)
            item.setVisible(false);

        return res;
    }
}
