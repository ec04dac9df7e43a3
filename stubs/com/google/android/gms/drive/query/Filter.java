/*
 * Stand-in for com.google.android.gms.drive.query.Filter (play-services-drive is not served).
 * A condition on a field of a file of the stand-in's local app folder.
 */
package com.google.android.gms.drive.query;

public class Filter {

    private final String mField;
    private final String mValue;

    Filter(String field, String value) {
        mField = field;
        mValue = value;
    }

    boolean matches(String title) {
        return SearchableField.TITLE.equals(mField) && mValue.equals(title);
    }
}
