/*
 * Checks that DbHelper upgrades database files written in older schema versions. Each test gets
 * the singleton helper, and oldFile closes it and swaps its file for an empty one. The test then
 * builds the old tables and rows by hand, stamps the user version and closes the file. The next
 * helper call reopens the file and upgrades it. The first test also records the fresh schema
 * before the swap, so it can require every current column to survive the upgrade.
 */
package com.tormetia.leader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.tormetia.leader.ui.tabs.LabelsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /**
     * Kind string passed as the first argument of findCustomer to look a customer up by phone
     * number.
     */
    private static final String PHONE = "com.tormetia.leader.item/phone";

    /** Each column of each table: table, name, type, not null, default. */
    private static List<String> schema(SQLiteDatabase db) {
        // One string per column, as "table name type notnull default". A null default is
        // concatenated as the text "null". Callers compare these lists with contains, so an
        // upgraded file may hold extra columns but must match each fresh column on all five
        // fields.
        List<String> columns = new ArrayList<>();
        // Leaves out SQLite's internal tables, so only the app's own tables are compared.
        Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'", null);
        while (t.moveToNext()) {
            Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null);
            while (c.moveToNext()) columns.add(t.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3) + " " + c.getString(4));
            c.close();
        }
        t.close();
        return columns;
    }

    /** An empty file in place of the app's database, the helper closed: an old version's tables go into it. */
    private static SQLiteDatabase oldFile(Context app) {
        // Closing the singleton releases its open connection so the file can be deleted. The same
        // instance reopens the file on its next call and then sees the old version.
        DbHelper.getInstance(app).close();
        File file = app.getDatabasePath(DbHelper.DATABASE_NAME);
        SQLiteDatabase.deleteDatabase(file);
        // A new file has user_version 0 until the test calls setVersion.
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    // J29: a file of the first version (customers and calls keyed by phone number, a reminder and an extra phone in
    // the notes, a call of an unknown number) opens with every column of a fresh file, its customers found by
    // phone with their calls, notes and reminder, and the sample labels in name order
    @Test
    public void j29_upgradeFromFirstVersion() throws Exception {
        Context app = LabelsTest.newProcess();
        DbHelper helper = DbHelper.getInstance(app);
        // Taken before the swap, so it is the schema a fresh install gets.
        List<String> fresh = schema(helper.getWritableDatabase());
        SQLiteDatabase old = oldFile(app);
        // Version 1 links calls to customers only through the phone_number text, so the upgrade
        // must match events to customers by number.
        old.execSQL("CREATE TABLE customers (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT, name TEXT, notes TEXT, reminderDate INTEGER, "
                + "reminderMessage TEXT, archive_date INTEGER, close_date INTEGER, is_favorite INTEGER NOT NULL DEFAULT 0, "
                + "id_of_latest_missed_call_event INTEGER, id_of_latest_done_event INTEGER)");
        old.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT, event_type TEXT, timestamp INTEGER, duration INTEGER)");
        long now = System.currentTimeMillis();
        // The "Another phone number" line is expected to become a second phone of this customer
        // and to leave the notes. The remaining lines come back joined by "<br>\n". The reminder
        // falls one day ahead (86400000 ms).
        old.execSQL("INSERT INTO customers VALUES (1, '+12125550101', 'Dana', 'Met at fair\nAnother phone number: 212-555-0199\nWants a quote', "
                + (now + 86400000) + ", 'Call back', NULL, NULL, 1, 2, 1)");
        old.execSQL("INSERT INTO customers VALUES (2, '+12125550102', 'Avi', NULL, NULL, NULL, NULL, NULL, 0, NULL, 3)");
        old.execSQL("INSERT INTO events VALUES (1, '+12125550101', 'incomingCall', " + (now - 7200000) + ", 60000)");
        old.execSQL("INSERT INTO events VALUES (2, '+12125550101', 'missedCall', " + (now - 3600000) + ", 0)");
        old.execSQL("INSERT INTO events VALUES (3, '+12125550102', 'outgoingCall', " + (now - 1800000) + ", 30000)");
        // This number belongs to no customer. The count of 3 events asserted below shows that this
        // call is not kept.
        old.execSQL("INSERT INTO events VALUES (4, '+12125550000', 'missedCall', " + (now - 900000) + ", 0)");
        // SQLiteOpenHelper compares this user_version with its own version and runs the upgrade
        // from 1 on the next open.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> upgraded = schema(db);
        // The column string is the failure message, so a failed assertion names the missing or
        // changed column.
        for (String column : fresh) assertTrue(column, upgraded.contains(column));
        Customer dana = helper.findCustomer(PHONE, "+12125550101");
        assertEquals("Dana", dana.getName());
        assertEquals("customer", dana.getStatus());
        assertEquals("Met at fair<br>\nWants a quote", dana.getNotesHtml());
        // Finding the same id by the number that was written in the notes proves it became a phone
        // of this customer.
        assertEquals(dana.getId(), helper.findCustomer(PHONE, "+12125550199").getId());
        // The missed call (one hour ago) is expected before the incoming one (two hours ago), so
        // the log's first entry here is the newer call.
        assertEquals(DbHelper.EVENT_TYPE_MISSED_CALL, helper.getLog(dana.getId()).get(0).type);
        assertEquals("Call back", helper.getReminders(dana.getId()).get(0).title);
        assertEquals("Avi", helper.findCustomer(PHONE, "+12125550102").getName());
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "events"));
        String labels = "";
        // Builds "order name" pairs. The expected string requires five labels ordered 0 to 4
        // alphabetically.
        for (Label label : Label.getLabels(app)) labels += label.getDisplayOrder() + label.name + " ";
        assertEquals("0Follow up 1Paid 2Supplier 3Urgent 4VIP ", labels);
    }

    // J29: a quotation with three lines, in a file of version 4, becomes a document whose items are numbered 1, 2, 3
    @Test
    public void j29_upgradedQuotationKeepsItsItemNumbers() throws Exception {
        Context app = LabelsTest.newProcess();
        DbHelper helper = DbHelper.getInstance(app);
        SQLiteDatabase old = oldFile(app);
        old.execSQL("CREATE TABLE customers (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT, name TEXT, notes TEXT, reminderDate INTEGER, "
                + "reminderMessage TEXT, archive_date INTEGER, close_date INTEGER, is_favorite INTEGER NOT NULL DEFAULT 0, "
                + "id_of_latest_missed_call_event INTEGER, id_of_latest_done_event INTEGER, create_date INTEGER NOT NULL DEFAULT 0, "
                + "ignore_until_date INTEGER NOT NULL DEFAULT 0, phone_number_for_display TEXT NOT NULL DEFAULT '')");
        old.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT, event_type TEXT, timestamp INTEGER, duration INTEGER)");
        old.execSQL("CREATE TABLE quotations (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, quotation_number TEXT NOT NULL, phone_number TEXT NOT NULL, "
                + "price_locale TEXT, to_title TEXT, comments TEXT, date INTEGER, expire_date INTEGER, tax_rate DOUBLE, prices_include_tax INTEGER NOT NULL DEFAULT 0)");
        // Items point to a quotation through quotation_number holding the quotation's _id (1), not
        // its text number.
        old.execSQL("CREATE TABLE quotations_items (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, quotation_number INTEGER NOT NULL, description TEXT, price DOUBLE)");
        long now = System.currentTimeMillis();
        old.execSQL("INSERT INTO customers VALUES (1, '+12125550101', 'Dana', NULL, NULL, NULL, NULL, NULL, 0, NULL, 1, " + now + ", 0, '(212) 555-0101')");
        old.execSQL("INSERT INTO events VALUES (1, '+12125550101', 'incomingCall', " + now + ", 60000)");
        old.execSQL("INSERT INTO quotations VALUES (1, '1001', '+12125550101', 'en,US,', 'Dana', '', " + now + ", " + now + ", 17, 0)");
        // Item ids rise in this order, and the expected item numbers 1, 2, 3 follow it.
        old.execSQL("INSERT INTO quotations_items VALUES (1, 1, 'Roses', 30), (2, 1, 'Tulips', 20), (3, 1, 'Delivery', 10)");
        old.setVersion(4);
        old.close();

        // No explicit open here: findCustomer, evaluated first as the argument, opens the file and
        // triggers the upgrade from version 4.
        Document quotation = Document.getCustomerDocuments(app, helper.findCustomer(PHONE, "+12125550101").getId()).get(0);
        String items = "";
        // getItems filters by item class; the cast reaches getOrder, and data2 carries the
        // description.
        for (Document.Item item : quotation.getItems(Document.QuotationItem.class)) {
            items += ((Document.QuotationItem) item).getOrder() + item.data2 + " ";
        }
        assertEquals("1Roses 2Tulips 3Delivery ", items);
    }
}
