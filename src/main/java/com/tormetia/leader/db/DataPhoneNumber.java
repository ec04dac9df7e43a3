/*
 * Phone-number detail of a contact. data1 holds the E.164 form, data2 a type key, data3 a custom
 * label, and data4 the display form. Both number forms come from the imported utils.Utils
 * formatters, given the raw number and a subscription id, so that country-dependent formatting can
 * apply. Unlike the other detail types, the type helpers here map a null type to the "other" case
 * instead of throwing.
 */
package com.tormetia.leader.db;

import android.content.Context;
import android.text.TextUtils;

import com.tormetia.leader.R;
import com.tormetia.leader.utils.Utils;

/**
 * Common data definition for telephone numbers.
 */
public class DataPhoneNumber extends Data {
    public final static String MIMETYPE = "com.tormetia.leader.item/phone";

    public final static String TYPE_CUSTOM = "custom";
    public final static String TYPE_HOME = "home";
    public final static String TYPE_WORK = "work";
    public final static String TYPE_MOBILE = "mobile";
    public final static String TYPE_FAX = "fax";
    public final static String TYPE_OTHER = "other";

    public static String typeToString(Context context, String type) {
        // Turning null into "" avoids the NullPointerException that a switch on a null String
        // throws. The empty string then reaches the default branch.
        if (type == null) {
            type = "";
        }

        switch (type) {
            case TYPE_CUSTOM:
                return context.getString(R.string.data_type_custom);
            case TYPE_HOME:
                return context.getString(R.string.data_type_home);
            case TYPE_WORK:
                return context.getString(R.string.data_type_work);
            case TYPE_MOBILE:
                return context.getString(R.string.data_type_mobile);
            case TYPE_FAX:
                return context.getString(R.string.data_type_fax);
            case TYPE_OTHER:
            default:
                return context.getString(R.string.data_type_other);
        }
    }

    /**
     * Codes used: custom 0, home 1, mobile 2, work 3, fax 4, other 7.
     */
    public static int typeToInt(String type) {
        if (type == null) {
            type = "";
        }

        switch (type) {
            case TYPE_CUSTOM:
                return 0;
            case TYPE_HOME:
                return 1;
            case TYPE_MOBILE:
                return 2;
            case TYPE_WORK:
                return 3;
            case TYPE_FAX:
                return 4;
            case TYPE_OTHER:
            default:
                return 7;
        }
    }

    public static String typeFromInt(int type) {
        switch (type) {
            case 0:
                return TYPE_CUSTOM;
            case 2:
                return TYPE_MOBILE;
            case 1:
                return TYPE_HOME;
            case 3:
                return TYPE_WORK;
            case 4:
            case 5:
            // Codes 4, 5 and 13 all read as fax, but typeToInt always writes fax back as 4. For
            // example, 13 becomes "fax" and then 4.
            case 13:
                return TYPE_FAX;
            default:
                return TYPE_OTHER;
        }
    }

    /**
     * Used by Data.fromMimeType before fromCursor fills the fields.
     */
    public DataPhoneNumber() {
        mimetype = MIMETYPE;
    }

    public DataPhoneNumber(Context context, boolean isPrimary, int currentSlotId, String phoneNumber, String type, String label, String phoneNumberE164) {
        this.isPrimary = isPrimary;
        mimetype = MIMETYPE;
        setPhoneNumberForDisplay(context, currentSlotId, phoneNumber, type, label, phoneNumberE164);
    }

    @Override
    public String toString(Context context) {
        // Shows the display form from data4, not the E.164 form.
        return String.format("(%s) %s", getTypeLabel(context), getPhoneNumberForDisplay());
    }

    public String getPhoneNumberE164() {
        return data1;
    }

    public String getType() {
        return data2;
    }

    public String getLabel() {
        return data3;
    }

    public String getPhoneNumberForDisplay() {
        return data4;
    }

    public String getTypeLabel(Context context) {
        if (TextUtils.equals(getType(), TYPE_CUSTOM)) {
            // For custom entries this is the stored label, which may be null.
            return getLabel();
        }

        return typeToString(context, getType());
    }

    public void setPhoneNumberForDisplay(Context context, int currentSlotId, String phoneNumber, String type, String label) {
        // Passes null for the E.164 value, so the public path always recomputes it from the raw
        // number.
        setPhoneNumberForDisplay(context, currentSlotId, phoneNumber, type, label, null);
    }

    private void setPhoneNumberForDisplay(Context context, int currentSlotId, String phoneNumber, String type, String label, String phoneNumberE164) {
        // A supplied non-empty E.164 value is kept as is. Otherwise it is derived from the raw
        // number for the given subscription.
        data1 = TextUtils.isEmpty(phoneNumberE164) ? Utils.formatNumberToE164(context,currentSlotId, phoneNumber) : phoneNumberE164;
        data2 = type;
        data3 = label;
        // The display form is always derived from the raw number, even when an E.164 value was
        // supplied.
        data4 = Utils.formatPhoneNumber(context,currentSlotId, phoneNumber);
    }
}
