/*
 * A SimpleCursorAdapter that also holds the selection map, keyed by contact id. bindView tints
 * each row grey when its id is selected and white otherwise, so recycled views match the selection
 * after scrolling or a data-set invalidation.
 */
package com.tormetia.leader.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;

import java.util.HashMap;

public class ContactsPickerCursorAdapter extends SimpleCursorAdapter
{
    /**
     * A null value means selected but not yet imported; the import fills in the Customer.
     */
    public HashMap<Long, Customer> mSelectedContacts = new HashMap<Long, Customer>();

    public ContactsPickerCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
    {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        super.bindView(view, context, cursor);

        long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        if (mSelectedContacts.containsKey(contactId))
        {
            view.findViewById(R.id.rootLayout).setBackgroundColor(0xFFE9E9E9);
        }
        else
        {
            view.findViewById(R.id.rootLayout).setBackgroundColor(0xFFffffff);
        }
    }
}
