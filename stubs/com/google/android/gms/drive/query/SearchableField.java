/*
 * Stand-in for com.google.android.gms.drive.query.SearchableField (play-services-drive is not
 * served). The title is the only field the stand-in searches.
 */
package com.google.android.gms.drive.query;

public class SearchableField {

    public static final String TITLE = "title";

    private SearchableField() {
    }
}
