/*
 * Lists documents (quotations), either all of them or only those of the customer whose id comes in
 * the activity's intent. The customer is resolved once in onActivityCreated and then drives the
 * list query, the screen title and the customer passed to a new quotation. A plain tap opens a
 * document for editing; the toolbar's edit action starts an action mode that allows reordering and
 * deleting the checked documents after a confirmation dialog.
 */
package com.tormetia.leader.ui.tabs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Document;
import com.tormetia.leader.ui.ManageCustomerActivity;
import com.tormetia.leader.utils.BaseCursorListAdapter;
import com.tormetia.leader.utils.BaseCursorListFragment;

public class DocumentsListFragment extends BaseCursorListFragment<DocumentsListAdapter.ViewHolder>
{
    /*####################################################
     ##
     ##          Vars
     ##
     ####################################################*/
    public static final String CUSTOMER_ID = "customerId";

    /**
     * Stays null when no customer id is given or the lookup finds none; null means all documents.
     */
    private Customer mCustomer = null;


    /*####################################################
     ##
     ##          Overrides
     ##
     ####################################################*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called and the edit action shows up.
        setHasOptionsMenu(true);
        setHasFloatingActionButton(true, getString(R.string.button_new_quotation));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shown by the base list when the query returns no rows.
        setNoDataImageResource(R.drawable.menu_quotations);
        setNoDataTitle(getString(R.string.fragment_quotations_no_data_title));
        setNoDataSubtitle(getString(R.string.fragment_quotations_no_data_message));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // -1 is the "no customer" marker; the same value is passed on to the query and to the
        // new-quotation screen when mCustomer is null.
        long customerId = getActivity().getIntent().getLongExtra(CUSTOMER_ID, -1);
        if (customerId != -1)
            mCustomer = DbHelper.getInstance(getActivity()).getCustomer(customerId);

        // The title falls back to "all quotations" when the customer id was missing or gave no
        // result.
        if (mCustomer != null)
            setTitle(getString(R.string.title_quotations, mCustomer.getDisplayName(getActivity())));
        else
            setTitle(R.string.title_all_quotations);
    }

    @Override
    protected String[] buildQuery(Intent intent) {
        // Reads mCustomer, so the query is limited to one customer only if onActivityCreated has
        // already resolved it.
        return Document.getSelectQuery(mCustomer == null ? -1 : mCustomer.getId());
    }

    @Override
    protected BaseCursorListAdapter onCreateAdapter() {
        return new DocumentsListAdapter((AppCompatActivity) getActivity());
    }

    @Override
    protected void onFloatingButtonClick() {
        // A new quotation is linked to the current customer, or gets -1 when the list shows all
        // customers.
        ManageCustomerActivity.addQuotation(getActivity(), mCustomer == null ? -1 : mCustomer.getId());
    }

    @Override
    public void onItemClicked(DocumentsListAdapter.ViewHolder viewHolder, boolean isInActionMode) {
        // In action mode the base class handles the click; otherwise it opens the quotation editor.
        if (isInActionMode)
            super.onItemClicked(viewHolder, isInActionMode);
        else
            ManageCustomerActivity.editQuotation(getActivity(), viewHolder.document);
    }

    /*####################################################
     ##
     ##          Toolbar menu
     ##
     ####################################################*/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.options_documents_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.actionEdit:
                // The edit action starts an action mode without a menu item, which
                // onCreateActionMode checks for to show the list's own actions.
                startActionMode();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*####################################################
     ##
     ##          Action Mode
     ##
     ####################################################*/
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The base class runs first so its menu items exist before they are hidden below.
        super.onCreateActionMode(actionMode, menu);

        // Only when not started for a specific menu item
        if (getActionModeStartedForMenuItem() == null) {
            // Hide all existing menu items
            for(int i = 0; i < menu.size(); i++)
                menu.getItem(i).setVisible(false);

            // Show our menu items
            actionMode.getMenuInflater().inflate(R.menu.action_mode_documents_list, menu);

            // Reordering is only allowed during this editing mode and is switched off again in
            // onDestroyActionMode.
            setCanReorderItems(true);
        }

        // Returning true lets the action mode start.
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Items the base class handles are not processed again here.
        if (super.onActionItemClicked(actionMode, menuItem))
            return true;

        int checkedItemsCount = getCheckedItemsCount();
        // With nothing checked, no action runs and false is returned.
        if (checkedItemsCount != 0) {
            switch(menuItem.getItemId()) {
                case R.id.actionDelete:
                    // Deleting asks first; the dialog title carries the number of checked
                    // documents.
                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.bottom_button_delete)
                            .setTitle(getString(R.string.prompt_delete_documents_title, getCheckedItemsCount()))
                            .setNeutralButton(android.R.string.cancel, null)
                            .setPositiveButton(menuItem.getTitle(), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The order matters: rows are deleted first, then the list is
                                    // reloaded to drop them, and only then does the action mode
                                    // end, after the checked ids have been read.
                                    Document.delete(getActivity(), getCheckedItemsIds());
                                    reloadData();
                                    endActionMode();
                                }
                            })
                            .show();
                    return true;

                default:
                    // Menu items not handled here are reported as not handled.
                    return false;
            }
        }

        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        super.onDestroyActionMode(actionMode);

        // Pairs with onCreateActionMode so the list leaves reorder mode whenever the action mode
        // closes, however it was ended.
        setCanReorderItems(false);
    }

}
