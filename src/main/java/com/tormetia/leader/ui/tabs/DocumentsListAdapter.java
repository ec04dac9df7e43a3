/*
 * Binds document rows from a database cursor into list items showing the date, a numbered
 * quotation title, the grand total with the customer's name, and a draft marker. Each bind builds
 * a Document from the current cursor row, looks up its customer through DbHelper, and keeps the
 * Document on the holder so click handlers can use it. Checked rows get a different background
 * colour.
 */
package com.tormetia.leader.ui.tabs;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Document;
import com.tormetia.leader.utils.BaseCursorListAdapter;

public class DocumentsListAdapter extends BaseCursorListAdapter<DocumentsListAdapter.ViewHolder>
{
    /*####################################################
     ##
     ##          Classes
     ##
     ####################################################*/
    class ViewHolder extends BaseCursorListAdapter.ViewHolder
    {
        /**
         * Set on every bind, so it always matches the row the holder currently shows.
         */
        public Document document;
        TextView textViewDate;
        TextView textTitle;
        TextView textTotal;
        View inner2Layout;
        View draftLayout;

        ViewHolder(View itemView) {
            super(itemView);

            textTitle = itemView.findViewById(R.id.textView8);
            textTotal = itemView.findViewById(R.id.textView41);
            textViewDate = itemView.findViewById(R.id.textViewDate);
            inner2Layout = itemView.findViewById(R.id.inner2Layout);
            draftLayout = itemView.findViewById(R.id.draftLayout);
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
    public DocumentsListAdapter(AppCompatActivity activity) {
        super(activity, null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_document, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        Context context = viewHolder.itemView.getContext();
        // Replaces the holder's document with the one at the cursor's current position.
        viewHolder.document = Document.fromCursor(viewHolder.itemView.getContext(), cursor);

        // A database lookup runs on every bind; a missing customer gives null, and no name is
        // shown.
        Customer customer = DbHelper.getInstance(context).getCustomer(viewHolder.document.customerId);
        String customerName = customer != null ? customer.getDisplayName(context) : null;
        // Shows only the date with the year, in abbreviated form.
        viewHolder.textViewDate.setText(DateUtils.formatDateTime(context, viewHolder.document.date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        viewHolder.textTitle.setText(context.getString(R.string.quotation_title, viewHolder.document.documentNumber));
        String grandTotal = viewHolder.document.calculateGrandTotal();
        // With a name the text reads as the total, a bullet, then the name (for example "120.00 •
        // name"); with a null or empty name only the total is shown.
        viewHolder.textTotal.setText(!TextUtils.isEmpty(customerName) ? grandTotal + " \u2022 " + customerName : grandTotal);

        // Show draft corner ribbon if it's a draft
        boolean isDraft = TextUtils.equals(viewHolder.document.status, "draft");
        // The ribbon uses GONE rather than INVISIBLE, so a non-draft row leaves no empty space for
        // it.
        viewHolder.draftLayout.setVisibility(isDraft ? View.VISIBLE : View.GONE);

        // Make inner layout grey if draft
        viewHolder.inner2Layout.setAlpha(isDraft ? 0.5f : 1);
    }

    @Override
    public void onSetViewHolderCheckedState(ViewHolder viewHolder, boolean checked) {
        // Called to mark a row's selection; only the inner layout's background changes.
        viewHolder.itemView.findViewById(R.id.innerLayout).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.getContext(), checked ? R.color.selectedBackgroundColor : R.color.unselectedBackgroundColor));
    }


}
