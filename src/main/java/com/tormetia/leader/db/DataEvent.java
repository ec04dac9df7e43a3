/*
 * Contact event such as a birthday or anniversary. The date is kept in data1 as epoch milliseconds
 * written as a decimal string, data2 holds the type key, data3 a custom label, and data4 is always
 * cleared. setEvent writes the date as a string and getDate parses it back into a new Date on each
 * call.
 */
package com.tormetia.leader.db;

import android.content.Context;
import android.text.TextUtils;

import com.tormetia.leader.R;

import java.util.Date;

public class DataEvent extends Data {
    public final static String MIMETYPE = "com.tormetia.leader.item/contact_event";

    public final static String TYPE_CUSTOM = "custom";
    public final static String TYPE_BIRTHDAY = "birthday";
    public final static String TYPE_ANNIVERSARY = "anniversary";
    public final static String TYPE_OTHER = "other";

    public static String typeToString(Context context, String type) {
        switch(type) {
            case TYPE_CUSTOM: return context.getString(R.string.data_type_custom);
            case TYPE_BIRTHDAY: return context.getString(R.string.data_type_birthday);
            case TYPE_ANNIVERSARY: return context.getString(R.string.data_type_anniversary);
            case TYPE_OTHER:
            default:
                return context.getString(R.string.data_type_other);
        }
    }

    public static int typeToInt(String type) {
        switch(type) {
            case TYPE_CUSTOM: return 0;
            // The codes are not in declaration order: birthday is 3, anniversary 1 and other 2.
            case TYPE_BIRTHDAY: return 3;
            case TYPE_ANNIVERSARY: return 1;
            case TYPE_OTHER:
            default: return 2;
        }
    }

    /**
     * Code 2 has no case of its own but still gives "other" through the default branch, so every
     * value from typeToInt round-trips.
     */
    public static String typeFromInt(int type) {
        switch (type) {
            case 0: return TYPE_CUSTOM;
            case 1: return TYPE_ANNIVERSARY;
            case 3: return TYPE_BIRTHDAY;
            default: return TYPE_OTHER;
        }
    }

    public DataEvent() {
        mimetype = MIMETYPE;
    }

    public DataEvent(Context context, Date date, String type, String label) {
        mimetype = MIMETYPE;
        // Events are never marked primary by this constructor.
        isPrimary = false;
        setEvent(context, date, type, label);
    }


    @Override
    public String toString(Context context) {
        // An event without a date prints an empty string after the label. The date uses
        // Date.toString's default format.
        return String.format("(%s) %s", getTypeLabel(context), getDate() != null ? getDate().toString() : "");
    }

    public Date getDate() {
        // Long.valueOf throws NumberFormatException if data1 is not a decimal number.
        return (data1 != null) ? new Date(Long.valueOf(data1)) : null;
    }

    public String getType() {
        return data2;
    }

    public String getLabel() {
        return data3;
    }

    public String getTypeLabel(Context context) {
        if (TextUtils.equals(getType(), TYPE_CUSTOM)) {
            return getLabel();
        }

        return typeToString(context, getType());
    }

    public void setEvent(Context context, Date date, String type, String label) {
        // Example: Date(0) is stored as "0". A null date stores null, which getDate returns as
        // null.
        data1 = (date != null) ? String.valueOf(date.getTime()) : null;
        data2 = type;
        data3 = label;
        data4 = null;
    }
}
