/*
 * Binds personal-note rows from a cursor into list items. Each bound row is parsed into a
 * PersonalNote kept on its holder, and its HTML text is rendered into the name view. Checked rows
 * get a different background on the inner layout. The holder names a drag handle view for
 * reordering, and the notes list fragment reads the holder's note to get display orders when an
 * item is moved.
 */
package com.tormetia.leader.ui.tabs;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.tormetia.leader.R;
import com.tormetia.leader.db.PersonalNote;
import com.tormetia.leader.utils.BaseCursorListAdapter;
import com.tormetia.leader.utils.Utils;

public class PersonalNotesListAdapter extends BaseCursorListAdapter<PersonalNotesListAdapter.ViewHolder> {

    public PersonalNotesListAdapter(AppCompatActivity activity) {
        super (activity, null);
    }

    @Override
    public PersonalNotesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_personal_note, parent, false);
        return new PersonalNotesListAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PersonalNotesListAdapter.ViewHolder holder, Cursor data) {
        // The parsed note stays on the holder so a later move can read its display order without
        // going back to the cursor, whose position may have changed by then.
        holder.personalNote = PersonalNote.fromCursor(data);

        holder.nameTextView.setText(Utils.fromHtml (holder.personalNote.textHtml));
    }

    @Override
    public void onSetViewHolderCheckedState(ViewHolder holder, boolean checked) {
        // Only the inner layout is recolored, not the whole item view; the color is resolved from
        // the item's own context on every call, so it also clears the checked look when a recycled
        // holder is unchecked.
        holder.itemView.findViewById(R.id.innerLayout).setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), checked ? R.color.selectedBackgroundColor : R.color.unselectedBackgroundColor));
    }

    class ViewHolder extends BaseCursorListAdapter.ViewHolder {

        public PersonalNote personalNote;

        TextView nameTextView;

        ViewHolder(View v) {
            super (v);

            nameTextView = v.findViewById(R.id.textViewName);
        }

        @Override
        public View getReorderDragView() {
            // The reorder view inside the item serves as the drag handle.
            return itemView.findViewById(R.id.reorderView);
        }
    }
}
