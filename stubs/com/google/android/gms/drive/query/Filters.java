/*
 * Stand-in for com.google.android.gms.drive.query.Filters (play-services-drive is not served).
 */
package com.google.android.gms.drive.query;

public class Filters {

    private Filters() {
    }

    public static Filter eq(String field, String value) {
        return new Filter(field, value);
    }
}
