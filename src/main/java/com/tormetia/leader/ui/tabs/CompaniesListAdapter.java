/*
 * Binds rows of the grouped company query to list items, each showing a company name and how many
 * customers and leads share it. The raw company value is kept on the view holder so a tap can pass
 * it on. Rows whose company is null or empty display the no-company text instead.
 */
package com.tormetia.leader.ui.tabs;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormetia.leader.R;
import com.tormetia.leader.utils.BaseCursorListAdapter;

public class CompaniesListAdapter extends BaseCursorListAdapter<CompaniesListAdapter.ViewHolder> {

    public CompaniesListAdapter(AppCompatActivity activity) {
        super(activity, null);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.list_item_company, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // The unaltered value, possibly null or empty, is kept for CompaniesListFragment's click
        // handler; only the displayed text is replaced.
        holder.companyName = cursor.getString(cursor.getColumnIndex("company"));
        final String displayName = TextUtils.isEmpty(holder.companyName) ? holder.itemView.getContext().getString(R.string.no_company) : holder.companyName;

        // Column 0 is COUNT(*), the number of customers and leads in the group.
        final int count = cursor.getInt(0);
        final Context context = holder.itemView.getContext();
        holder.nameTextView.setText(displayName);
        holder.countTextView.setText(context.getString(R.string.label_customers_count, count));
    }


    /**
     * Holds the two text views and the row's company, while the reorder handle is looked up when
     * asked for.
     */
    class ViewHolder extends BaseCursorListAdapter.ViewHolder {

        TextView nameTextView;
        TextView countTextView;
        String companyName;


        ViewHolder(View itemView) {
            super(itemView);

            nameTextView = itemView.findViewById(R.id.textView);
            countTextView = itemView.findViewById(R.id.textView14);
        }


        @Override
        public View getReorderDragView() {
            return itemView.findViewById(R.id.reorderView);
        }
    }
}
