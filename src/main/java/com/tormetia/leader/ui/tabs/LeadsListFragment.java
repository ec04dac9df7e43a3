/*
 * Shows the leads tab: a cursor list from DbHelper.getLeadsQuery in the order stored in Prefs,
 * with the title showing how many leads loaded. Options menu choices write Prefs and call
 * reloadData, which builds the query again, so the stored order and label setting take effect on
 * the next load. Other actions clear missed calls, open the hidden leads list, or open
 * EditContactActivity to add a lead.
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
import androidx.loader.content.Loader;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.EditContactActivity;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.utils.FragmentHostActivity;

public class LeadsListFragment extends BaseCustomersListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasFloatingActionButton(true, getString(R.string.button_new_lead));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setNoDataImageResource(R.drawable.lead);
        setNoDataTitle(getString(R.string.fragment_leads_no_data_title));
        setNoDataSubtitle(getString(R.string.fragment_leads_no_data_message));

        // The empty-state button starts an import through the host activity, so this fragment
        // assumes it is hosted by MainActivity.
        Button button = getNoDataButton();
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.menu_import_customers_leads);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity)getActivity();
                activity.importData(null);
            }
        });
    }

    @Override
    protected String[] buildQuery(Intent intent) {
        // The order preference is read on every load, which is why the order menu items only need
        // to store it and call reloadData.
        return DbHelper.getLeadsQuery(false, Prefs.getLeadsListOrder(getActivity()));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // For example 0 rows gives the title_leads_none string, and 5 rows formats
        // title_leads_count with 5.
        int count = data.getCount();
        if (count == 0) {
            setTitle(R.string.title_leads_none);
        }
        else {
            setTitle(getString(R.string.title_leads_count, count));
        }
    }

    @Override
    protected void onFloatingButtonClick() {
        Intent intent = new Intent(getActivity(), EditContactActivity.class);
        // The "asLead" extra makes EditContactActivity create the contact as a lead.
        intent.putExtra("asLead", true);
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.options_leads_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.showLabels);
        // The checkmark mirrors the stored setting each time the menu is prepared.
        item.setChecked(Prefs.getLabelsShowInCustomersList(getActivity()));

        // Only the stored order's item is set: in the single-choice group setChecked(false) would
        // check the item too.
        Prefs.ListOrder listOrder = Prefs.getLeadsListOrder(getActivity());
        menu.findItem(listOrder == Prefs.ListOrder.DateAdded ? R.id.listOrderDateAdded : R.id.listOrderDateEvent).setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clearMissedCalls: {
                // Clears the missed calls, then reloads so the list shows the change.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DbHelper.getInstance(getActivity()).clearMissedCalls(false, true);
                        reloadData();
                    }
                };

                if (Prefs.getShowedRemoveMissedCallMessage(getActivity())) {
                    // The listener ignores its arguments, so it is called directly with a null
                    // dialog to clear at once.
                    listener.onClick(null, 0);
                }
                else {
                    // The flag is stored before the dialog appears, so the prompt is shown only
                    // once, even if the user cancels it.
                    Prefs.setShowedRemoveMissedCallMessage(getActivity(), true);

                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.prompt_message_remove_missed_call)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, listener)
                            .setNeutralButton(android.R.string.cancel, null)
                            .show();
                }

                // These cases break rather than return, so the result of
                // super.onOptionsItemSelected is returned for them.
                break;
            }

            case R.id.hiddenLeads: {
                startActivity(FragmentHostActivity.getStartIntent(getActivity(), HiddenLeadsListFragment.class));
                break;
            }

            case R.id.listOrderDateAdded: {
                Prefs.setLeadsListOrder(getActivity(), Prefs.ListOrder.DateAdded);
                reloadData();
                return true;
            }

            case R.id.listOrderDateEvent: {
                Prefs.setLeadsListOrder(getActivity(), Prefs.ListOrder.DateEvent);
                reloadData();
                return true;
            }

            case R.id.showLabels: {
                // Toggles the stored setting; the reload redraws the rows with or without labels.
                Prefs.setLabelsShowInCustomersList(getActivity(), !Prefs.getLabelsShowInCustomersList(getActivity()));
                reloadData();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean val = super.onCreateActionMode(mode, menu);

        // The base action mode may not add these items, hence the null checks; on this tab moving
        // to leads and unhiding do not apply.
        MenuItem moveToLeads = menu.findItem(R.id.actionMoveToLeads);
        if (moveToLeads != null) {
            moveToLeads.setVisible(false);
        }

        MenuItem unhide = menu.findItem(R.id.actionUnhide);
        if (unhide != null) {
            unhide.setVisible(false);
        }

        return val;
    }
}
