/*
 * Lists the customers that carry one label. The shared customer query is joined to the
 * label-to-customer link table on the "labelId" extra from the host activity's intent, then sorted
 * by the stored order. The title shows the label's name, plus the item count when it is not zero,
 * and an empty list shows the labels no-data image and title.
 */
package com.tormetia.leader.ui.tabs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.managers.Prefs;

public class CustomersOfLabelListFragment extends BaseCustomersListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setNoDataImageResource(R.drawable.menu_labels);
        setNoDataTitle(getString(R.string.fragment_labels_no_data_title));
    }


    @Override
    protected String[] buildQuery(Intent contentIntent) {
        // A missing extra gives 0. The id is a long, so it is concatenated into the SQL as a plain
        // number.
        final long labelId = getActivity().getIntent().getLongExtra("labelId", 0);

        String whereClause = DbHelper.getBasicSelectClause(false, "id_of_latest_event") +
                " INNER JOIN labels_to_customers AS Z ON Z.labels_to_customers_customer_id = A._id" +
                    " AND Z.labels_to_customers_label_id = " + labelId +
                DbHelper.getBasicWhereClause(true, true, false);

        final String query = whereClause + DbHelper.getBasicOrderByClause(false, Prefs.getCustomersListOrder(getActivity()));
        return new String[] { query };
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);

        final Label label = Label.fromId(getActivity(), getActivity().getIntent().getLongExtra("labelId", 0));

        final int count = getItemsCount();
        if (count == 0)
            setTitle(label.name);
        else
            setTitle(String.format("%s (%d)", label.name, count));
    }
}
