/*
 * Base type for a contact detail stored as a mimetype plus four generic string columns, data1 to
 * data4, whose meaning each subclass defines. fromMimeType chooses the subclass from the mimetype
 * string. fromCursor then fills the shared fields from a cursor row with the columns _id,
 * data_mimetype, data_is_primary and data_data1 to data_data4.
 */
package com.tormetia.leader.db;

import android.content.Context;
import android.database.Cursor;

public abstract class Data {
    public long id;
    public boolean isPrimary = false;
    public String mimetype;
    public String data1;
    public String data2;
    public String data3;
    public String data4;

    /**
     * Takes a Context because subclasses build localized type labels.
     */
    public abstract String toString(Context context);

    protected Data() {

    }

    /**
     * An unknown mimetype gives null. A null mimetype throws NullPointerException, because Java's
     * switch on a null String does.
     */
    public static Data fromMimeType(String mimetype) {
        Data data;
        switch (mimetype) {
            case DataAddress.MIMETYPE:
                data = new DataAddress();
                break;
            case DataEmail.MIMETYPE:
                data = new DataEmail();
                break;
            case DataEvent.MIMETYPE:
                data = new DataEvent();
                break;
            case DataPhoneNumber.MIMETYPE:
                data = new DataPhoneNumber();
                break;
            default:
                return null;
        }
        return data;
    }

    /**
     * The cursor must already be positioned on a row. Rows of unknown type come back as null so
     * that callers can skip them.
     */
    public static Data fromCursor(Context context, Cursor data) {
        Data myData = fromMimeType(data.getString(data.getColumnIndex("data_mimetype")));
        if (myData == null) {
            return null;
        }

        myData.id = data.getLong(data.getColumnIndex("_id"));
        // Any non-zero stored value counts as primary.
        myData.isPrimary = data.getLong(data.getColumnIndex("data_is_primary")) != 0;
        myData.data1 = data.getString(data.getColumnIndex("data_data1"));
        myData.data2 = data.getString(data.getColumnIndex("data_data2"));
        myData.data3 = data.getString(data.getColumnIndex("data_data3"));
        myData.data4 = data.getString(data.getColumnIndex("data_data4"));
        return myData;
    }
}
