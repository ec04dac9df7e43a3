package com.tormetia.leader;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric lacks; installed by
 * StartApp.installProviders. Groups, raw contacts and data rows in an in-memory database that keeps what is
 * inserted (also through applyBatch, with its back-references) and updated; each raw contact is a contact of its
 * own, named by its name row. Answers what the app asks: the tables by selection, the contacts list, a contact's
 * entities, and the phone lookup, which matches a stored number as the phone does, formatting aside.
 */
public class SystemContacts extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, account_name TEXT, account_type TEXT, should_sync INTEGER, group_visible INTEGER)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, data1, data2, data3, data4, "
                + "data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15)");
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, data1 AS display_name FROM data WHERE mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("phone_lookup")) {
            return lookup(projection, path.get(1));
        }
        if (path.get(0).equals("contacts") && path.size() == 3) { // contacts/<id>/entities
            return db.query("data", projection, "contact_id=?", new String[]{path.get(1)}, null, null, null);
        }
        return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** The contacts that have a phone number matching this one. */
    private Cursor lookup(String[] projection, String number) {
        List<String> ids = new ArrayList<>();
        try (Cursor phones = db.query("data", new String[]{"contact_id", Phone.NUMBER}, "mimetype=?", new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, null)) {
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(getContext(), phones.getString(1), number)) ids.add(phones.getString(0));
            }
        }
        String marks = TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
        return db.query("contacts", projection, "_id IN (" + marks + ")", ids.toArray(new String[0]), null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), "_id", values);
        // a new raw contact is a contact of its own, and its data rows belong to that contact
        db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE contact_id IS NULL");
        db.execSQL("UPDATE data SET contact_id = raw_contact_id WHERE contact_id IS NULL");
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
