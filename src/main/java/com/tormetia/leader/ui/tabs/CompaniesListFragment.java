/*
 * Lists companies as groups of customers and leads with their counts, sets a title that leaves out
 * the no-company group, and opens a company's customer list on tap. The SQL groups the customers
 * table by company and sorts names without regard to case. The count is in column 0 and the name
 * in column 1, which the adapter and onLoadFinished read.
 */
package com.tormetia.leader.ui.tabs;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.Loader;

import com.tormetia.leader.R;
import com.tormetia.leader.utils.BaseCursorListAdapter;
import com.tormetia.leader.utils.BaseCursorListFragment;
import com.tormetia.leader.utils.FragmentHostActivity;

public class CompaniesListFragment extends BaseCursorListFragment<CompaniesListAdapter.ViewHolder> {


    @Override
    protected String[] buildQuery(Intent contentIntent) {
        return new String[] {"SELECT COUNT(*), company FROM customers WHERE status == 'customer'  OR status == 'lead' GROUP BY company ORDER BY company COLLATE NOCASE ASC"};
    }


    @Override
    protected BaseCursorListAdapter onCreateAdapter() {
        final CompaniesListAdapter adapter = new CompaniesListAdapter((AppCompatActivity) getActivity());
        // The grouped query selects no id column, and stable ids are turned off.
        adapter.setHasStableIds(false);
        return adapter;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);

        // The no-company row, which sorts first, is not counted. For example, 5 rows with that
        // row give a title of 4, 5 rows without it give 5, and no company gives the plain title.
        int count = cursor.getCount();
        if (cursor.moveToFirst() && TextUtils.isEmpty(cursor.getString(1))) count--;
        if (count < 0) count = 0;
        if (count == 0)
            setTitle(getString(R.string.title_companies));
        else
            setTitle(getString(R.string.title_companies_count, count));
    }


    @Override
    public void onItemClicked(CompaniesListAdapter.ViewHolder holder, boolean isInActionMode) {
        // The company name may be null or empty for the no-company group; the opened list reads it
        // back from its host activity's intent.
        final Intent intent = FragmentHostActivity.getStartIntent(getActivity(), CustomersOfCompanyListFragment.class);
        intent.putExtra("companyName", holder.companyName);
        startActivity(intent);
    }


    @Override
    public boolean onItemLongClicked(CompaniesListAdapter.ViewHolder holder) {
        return false;
    }
}
