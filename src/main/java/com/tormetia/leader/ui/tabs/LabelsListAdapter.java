/*
 * Binds label rows from a database cursor into list items. Each bind builds a Label from the
 * current row, keeps it on the holder, has the Label style its own text view, and fills in a
 * second line with how many customers carry the label.
 */
package com.tormetia.leader.ui.tabs;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.utils.BaseCursorListAdapter;

public class LabelsListAdapter extends BaseCursorListAdapter<LabelsListAdapter.ViewHolder>
{
    /*####################################################
     ##
     ##          Classes
     ##
     ####################################################*/
    class ViewHolder extends BaseCursorListAdapter.ViewHolder
    {
        /**
         * Set on every bind so it matches the row the holder currently shows.
         */
        public Label label;

        ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public View getReorderDragView() {
            // The view the user drags to reorder this row.
            return itemView.findViewById(R.id.reorderView);
        }
    }

    /*####################################################
     ##
     ##          Overrides
     ##
     ####################################################*/
    public LabelsListAdapter(AppCompatActivity activity) {
        super(activity, null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_label, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // Replaces the holder's label with the one at the cursor's current position.
        viewHolder.label = Label.fromCursor(cursor);
        // The Label sets up the text view itself; the text view is found on every bind instead of
        // being kept on the holder.
        viewHolder.label.configureTextView(viewHolder.itemView.findViewById(R.id.textView), false);
        ((TextView) viewHolder.itemView.findViewById(R.id.textView14)).setText(viewHolder.itemView.getContext().getString(R.string.label_customers_count, viewHolder.label.customerCount));
    }


}
