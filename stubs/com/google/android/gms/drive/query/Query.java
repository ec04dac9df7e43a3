/*
 * Stand-in for com.google.android.gms.drive.query.Query (play-services-drive is not served).
 * Matches the files of the stand-in's local app folder that pass all its filters.
 */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private final List<Filter> mFilters;

    private Query(List<Filter> filters) {
        mFilters = filters;
    }

    /** A file's title is its name in the local folder. */
    public boolean matches(String title) {
        for (Filter filter : mFilters) {
            if (!filter.matches(title)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final List<Filter> mFilters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            mFilters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(mFilters);
        }
    }
}
