/*
 * Lists the customers of one company, named by the "companyName" extra on the host activity's
 * intent. It reuses the shared select, filter and order clauses and adds a company condition. The
 * title is the company name, or the no-company text, followed by the item count when there is at
 * least one.
 */
package com.tormetia.leader.ui.tabs;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.loader.content.Loader;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;

public class CustomersOfCompanyListFragment extends BaseCustomersListFragment {

    @Override
    protected String[] buildQuery(Intent contentIntent) {
        String whereClause = DbHelper.getBasicSelectClause(false, "id_of_latest_event") +
                DbHelper.getBasicWhereClause(true, true, false);

        final String companyName = getActivity().getIntent().getStringExtra("companyName");

        // The second element supplies the value for the ? placeholder, and a missing name becomes
        // an empty string.
        final String[] query = new String[2];
        query[0] = whereClause + " AND company = ?" + DbHelper.getBasicOrderByClause(false, Prefs.getCustomersListOrder(getActivity()));
        query[1] = companyName == null ? "" : companyName;

        return query;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);

        String companyName = getActivity().getIntent().getStringExtra("companyName");
        if (TextUtils.isEmpty(companyName))
            companyName = getString(R.string.no_company);

        final int count = getItemsCount();
        if (count == 0)
            setTitle(companyName);
        else
            setTitle(String.format("%s (%d)", companyName, count));
    }
}
