package com.tormetia.leader.db;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

/**
 * CursorLoader over the app database: runs a full SELECT with its arguments through DbHelper
 * instead of a content provider. CursorLoader keeps the delivery and closing of the cursors.
 */
public class DbCursorLoader extends CursorLoader {
    private final String mSql;
    private final String[] mArgs;

    public DbCursorLoader(Context context, String sql, String[] args) {
        super(context);
        mSql = sql;
        mArgs = args;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = DbHelper.getInstance(getContext()).getReadableDatabase().rawQuery(mSql, mArgs);
        // Fills the cursor window here, on the loader thread, rather than on first use in the UI.
        cursor.getCount();
        return cursor;
    }
}
