/*
 * Shows the hidden leads, reusing the leads list and changing only what differs. It turns off the
 * floating add button, shows its own empty state without the button, builds the hidden-leads query
 * in the saved list order, and puts the row count in the title after each load. It hides the
 * parent's "hidden leads" toolbar entry and, in action mode, swaps the hide action for unhide.
 */
package com.tormetia.leader.ui.tabs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.loader.content.Loader;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;

public class HiddenLeadsListFragment extends LeadsListFragment
{

    /*####################################################
     ##
     ##          Overrides
     ##
     ####################################################*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after the parent's onCreate, so it overrides any floating button the parent set up.
        setHasFloatingActionButton(false, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setNoDataImageResource(R.drawable.hidden);
        setNoDataTitle(getString(R.string.fragment_hidden_leads_no_data_title));
        setNoDataSubtitle(getString(R.string.fragment_hidden_leads_no_data_message));

        // INVISIBLE keeps the button's space in the layout while hiding it.
        getNoDataButton().setVisibility(View.INVISIBLE);
    }

    @Override
    protected String[] buildQuery(Intent intent) {
        // The rows are sorted by the leads list order saved in Prefs.
        return DbHelper.getHiddenLeadsQuery(false, Prefs.getLeadsListOrder(getActivity()));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The parent handles the cursor first; the title is then worked out from the same cursor.
        super.onLoadFinished(loader, cursor);

        int itemsCount = cursor.getCount();
        // For example, 0 rows gives the "none" title and 3 rows gives the count title with 3.
        if (itemsCount == 0)
            setTitle(R.string.title_hidden_leads_none);
        else
            setTitle(getString(R.string.title_hidden_leads_count, itemsCount));
    }

    /*####################################################
     ##
     ##          Toolbar menu
     ##
     ####################################################*/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The parent's menu might not contain this item, so it is looked up and checked for null
        // before hiding.
        MenuItem menuItem = menu.findItem(R.id.hiddenLeads);
        if (menuItem != null)
            menuItem.setVisible(false);
    }

    /*####################################################
     ##
     ##          Action Mode
     ##
     ####################################################*/
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The parent builds the action menu first, so the items looked up below are already
        // inflated.
        boolean result = super.onCreateActionMode(actionMode, menu);

        // Hide hide menu item of parent class
        MenuItem menuItem = menu.findItem(R.id.actionHide);
        if (menuItem != null)
            menuItem.setVisible(false);

        // Make sure unhide menu is visible
        menuItem = menu.findItem(R.id.actionUnhide);
        if (menuItem != null)
            menuItem.setVisible(true);

        // Whether the action mode starts is left to the parent's result.
        return result;
    }


}
