package com.tormetia.leader.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.ui.tabs.LabelsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsPickerActivityTest {

    /** The device's contacts provider: its contacts and data tables, and the queries the picker makes of them. */
    public static class Contacts extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
            db.execSQL("CREATE TABLE data (contact_id INTEGER, raw_contact_id INTEGER, mimetype, data1, data2, data3, data4, data5, data6, data7, data8, data9, "
                    + "data10, data11, data12, data13, data14, data15)");
            return true;
        }

        /** A contact with rows of: mimetype, data1, data2, ... */
        void contact(String name, String[]... rows) {
            ContentValues values = new ContentValues();
            values.put("display_name", name);
            long id = db.insert("contacts", null, values);
            for (String[] row : rows) {
                values = new ContentValues();
                values.put("contact_id", id);
                values.put("raw_contact_id", id);
                values.put("mimetype", row[0]);
                for (int i = 1; i < row.length; i++) values.put("data" + i, row[i]);
                db.insert("data", null, values);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.getPathSegments().size() == 3) {
                return db.query("data", projection, "contact_id=?", new String[]{uri.getPathSegments().get(1)}, null, null, null);
            }
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private Application app;
    private ContactsPickerActivity picker;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = LabelsTest.newProcess();
        Contacts contacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
        contacts.contact("Dana Levi",
                new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "(212) 555-0101", "2", null, "+12125550101"},
                new String[]{CommonDataKinds.Email.CONTENT_ITEM_TYPE, "dana@example.com", "1"},
                new String[]{CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", null, null, "Sales"},
                new String[]{CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1985-04-12", "3"});
        contacts.contact("avi cohen", new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "212-555-0102", "2", null, "+12125550102"});
        contacts.contact("Ron", new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "212 555 0103", "2", null, "+12125550103"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // the import runs in an AsyncTask: at once here
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = LabelsTest.startOnTab(R.id.navigationMore).get();
        main.findViewById(R.id.layoutImport).performClick();
        picker = LabelsTest.next(main, ContactsPickerActivity.class);
        list = picker.findViewById(android.R.id.list);
    }

    private String row(int position) {
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    private Customer customer(String phoneE164) {
        return DbHelper.getInstance(app).findCustomer("com.tormetia.leader.item/phone", phoneE164);
    }

    // J16: from the business tab, two device contacts are imported as customers with their phones, emails,
    // company and birthday
    @Test
    public void j16_importTwoContactsAsCustomers() {
        assertEquals("avi cohen Dana Levi Ron", row(0) + " " + row(1) + " " + row(2));
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        picker.findViewById(R.id.button14).performClick();
        LabelsTest.dialogItem(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra(ContactsPickerActivity.SELECTED_CONTACTS, 0));
        Customer dana = customer("+12125550101");
        assertEquals("Dana Levi customer Acme, Sales", dana.getName() + " " + dana.getStatus() + " " + dana.getCompany());
        assertEquals(3, dana.getData(app, null).size());
        assertEquals("avi cohen", customer("+12125550102").getName());
        assertEquals(null, customer("+12125550103"));
    }
}
