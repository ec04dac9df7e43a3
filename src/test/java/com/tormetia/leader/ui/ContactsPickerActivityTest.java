/*
 * Robolectric tests of the device-contacts picker that opens from the More tab's import row. setUp
 * writes three contacts into the contacts provider, grants the contacts permissions, and makes
 * AsyncTasks run inline. It then opens the picker from MainActivity and keeps the picker and its
 * list in fields for the tests. One test picks rows and imports them, then reads the customers
 * back by their E.164 phone number. The other queues the select-all work and runs it only after
 * the list reloads.
 */
package com.tormetia.leader.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.ui.tabs.LabelsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsPickerActivityTest {

    private Application app;
    private ContactsPickerActivity picker;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = LabelsTest.newProcess();
        // Rows follow contact()'s layout: the phone type 2 is mobile, the email type 1 is home,
        // the organization puts company in data1 and title in data4, and the event type 3 is a
        // birthday.
        contact(app, "Dana Levi",
                new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "(212) 555-0101", "2"},
                new String[]{CommonDataKinds.Email.CONTENT_ITEM_TYPE, "dana@example.com", "1"},
                new String[]{CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", null, null, "Sales"},
                new String[]{CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1985-04-12", "3"});
        // The lower-case name lets the list order show that sorting ignores case.
        contact(app, "avi cohen", new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "212-555-0102", "2"});
        contact(app, "Ron", new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "212 555 0103", "2"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // the import runs in an AsyncTask: at once here
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = LabelsTest.startOnTab(R.id.navigationMore).get();
        main.findViewById(R.id.layoutImport).performClick();
        // The picker is the activity MainActivity started for the import row.
        picker = LabelsTest.next(main, ContactsPickerActivity.class);
        list = picker.findViewById(android.R.id.list);
    }

    /** A contact saved on the phone as its contacts app saves one: a raw contact, its name, and rows of mimetype, data1, data2, ... */
    private static void contact(Context app, String name, String[]... rows) {
        ContentResolver resolver = app.getContentResolver();
        // The raw contact's id comes from the returned URI and links each data row below to it.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        for (String[] row : rows) {
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
            values.put(ContactsContract.Data.MIMETYPE, row[0]);
            // row[1] goes to data1, row[2] to data2 and so on; null entries are stored as null,
            // which leaves gaps such as data2 and data3 for the organization row.
            for (int i = 1; i < row.length; i++) values.put("data" + i, row[i]);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    private String row(int position) {
        // position is a child index among the laid-out rows, not an adapter position.
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    private Customer customer(String phoneE164) {
        // Looks a customer up by the phone item type and a number already in E.164 form; it
        // returns null when none matches.
        return DbHelper.getInstance(app).findCustomer("com.tormetia.leader.item/phone", phoneE164);
    }

    // J16: from the business tab, two device contacts are imported as customers with their phones, emails,
    // company and birthday
    @Test
    public void j16_importTwoContactsAsCustomers() {
        // Case-insensitive name order puts the lower-case name first.
        assertEquals("avi cohen Dana Levi Ron", row(0) + " " + row(1) + " " + row(2));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Selects the first two rows, leaving the third contact out of the import.
        list.performItemClick(list.getChildAt(1), 1, 1);
        picker.findViewById(R.id.button14).performClick();
        // Takes the first choice the import dialog offers.
        LabelsTest.dialogItem(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result reports how many contacts were imported: the two selected.
        assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra(ContactsPickerActivity.SELECTED_CONTACTS, 0));
        // The stored phone is in E.164 form: "(212) 555-0101" is expected as +12125550101.
        Customer dana = customer("+12125550101");
        // The company and title become one company string joined by ", ".
        assertEquals("Dana Levi customer Acme, Sales", dana.getName() + " " + dana.getStatus() + " " + dana.getCompany());
        // Three data items stay for this customer: the phone, the email and the birthday.
        assertEquals(3, dana.getData(app, null).size());
        assertEquals("avi cohen", customer("+12125550102").getName());
        // The unselected contact must not be stored.
        assertEquals(null, customer("+12125550103"));
    }

    // Select all while the contacts change (a contact saved meanwhile reloads the list): every listed contact is selected
    @Test
    public void selectAllWhileContactsReloadSelectsEveryContact() {
        List<Runnable> selecting = new ArrayList<>();
        // Queues the AsyncTasks instead of running them, so select-all is still pending when the
        // list reloads.
        ShadowPausedAsyncTask.overrideExecutor(selecting::add);
        picker.findViewById(R.id.button13).performClick();
        contact(app, "Zoe", new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "212 555 0104", "2"});
        // Tells the picker's loader with id 0 that the contacts changed, as a saved contact would,
        // so the list reloads.
        LoaderManager.getInstance(picker).getLoader(0).onContentChanged();
        LabelsTest.settle(picker);
        // The queued select-all runs only after the reload has added the new contact.
        selecting.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // The import button's count must be 4: the three first contacts plus the one added during
        // the reload.
        assertEquals(picker.getString(R.string.contacts_picker_button_import, 4), ((TextView) picker.findViewById(R.id.button14)).getText().toString());
    }
}
