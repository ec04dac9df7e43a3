/*
 * Email detail of a contact. data1 holds the address, data2 a type key, data3 a custom label, and
 * data4 is always cleared. The integer codes are not in declaration order: mobile is 4 while other
 * is 3, and any unknown key or code maps to "other".
 */
package com.tormetia.leader.db;

import android.content.Context;
import android.text.TextUtils;

import com.tormetia.leader.R;

/**
 * Common data definition for email addresses.
 */
public class DataEmail extends Data {
    public final static String MIMETYPE = "com.tormetia.leader.item/email";

    public final static String TYPE_CUSTOM = "custom";
    public final static String TYPE_HOME = "home";
    public final static String TYPE_WORK = "work";
    public final static String TYPE_MOBILE = "mobile";
    public final static String TYPE_OTHER = "other";

    /**
     * There is no null guard here, so a null type throws NullPointerException.
     */
    public static String typeToString(Context context, String type) {
        switch (type) {
            case TYPE_CUSTOM:
                return context.getString(R.string.data_type_custom);
            case TYPE_HOME:
                return context.getString(R.string.data_type_home);
            case TYPE_WORK:
                return context.getString(R.string.data_type_work);
            case TYPE_MOBILE:
                return context.getString(R.string.data_type_mobile);
            case TYPE_OTHER:
            default:
                return context.getString(R.string.data_type_other);
        }
    }

    /**
     * Example: "mobile" gives 4 and typeFromInt(4) gives back "mobile". An unrecognised key gives
     * 3, which reads back as "other".
     */
    public static int typeToInt(String type) {
        switch (type) {
            case TYPE_CUSTOM:
                return 0;
            case TYPE_HOME:
                return 1;
            case TYPE_WORK:
                return 2;
            case TYPE_MOBILE:
                return 4;
            case TYPE_OTHER:
            default:
                return 3;
        }
    }

    public static String typeFromInt(int type) {
        switch (type) {
            case 0:
                return TYPE_CUSTOM;
            case 1:
                return TYPE_HOME;
            case 2:
                return TYPE_WORK;
            case 4:
                return TYPE_MOBILE;
            default:
                return TYPE_OTHER;
        }
    }

    /**
     * Used by Data.fromMimeType before fromCursor fills the fields.
     */
    public DataEmail() {
        mimetype = MIMETYPE;
    }

    public DataEmail(Context context, boolean isPrimary, String email, String type, String label) {
        this.isPrimary = isPrimary;
        mimetype = MIMETYPE;
        setEmail(context, email, type, label);
    }


    @Override
    public String toString(Context context) {
        // Produces the type label in parentheses, then a space, then the email.
        return String.format("(%s) %s", getTypeLabel(context), getEmail());
    }

    public String getEmail() {
        return data1;
    }

    public String getType() {
        return data2;
    }

    public String getLabel() {
        return data3;
    }

    public String getTypeLabel(Context context) {
        if (TextUtils.equals(getType(), TYPE_CUSTOM)) {
            // For custom entries this is the stored label, which may be null.
            return getLabel();
        }

        return typeToString(context,getType());
    }

    public void setEmail(Context context, String email, String type, String label) {
        data1 = email;
        data2 = type;
        data3 = label;
        // data4 is reset so that no value from an earlier type survives.
        data4 = null;
    }
}
