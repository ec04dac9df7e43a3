package com.tormetia.leader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetia.leader.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        Field f = DbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static TreeMap<String, String> schema(SQLiteDatabase db) {
        TreeMap<String, String> tables = new TreeMap<>();
        Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'", null);
        while (t.moveToNext()) {
            StringBuilder cols = new StringBuilder();
            Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null);
            while (c.moveToNext()) cols.append(c.getString(1)).append(' ').append(c.getString(2)).append(c.getInt(3) == 1 ? " NN" : "").append(" d=").append(c.getString(4)).append(", ");
            c.close();
            tables.put(t.getString(0), cols.toString());
        }
        t.close();
        return tables;
    }

    @Test
    public void explore() {
        DbHelper helper = DbHelper.getInstance(app);
        TreeMap<String, String> fresh = schema(helper.getWritableDatabase());
        helper.close();
        File file = app.getDatabasePath(DbHelper.DATABASE_NAME);
        SQLiteDatabase.deleteDatabase(file);

        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE customers (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT, name TEXT, notes TEXT, reminderDate INTEGER, reminderMessage TEXT, archive_date INTEGER, close_date INTEGER, is_favorite INTEGER NOT NULL DEFAULT 0, id_of_latest_missed_call_event INTEGER, id_of_latest_done_event INTEGER)");
        old.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT, event_type TEXT, timestamp INTEGER, duration INTEGER)");
        long now = System.currentTimeMillis();
        old.execSQL("INSERT INTO customers VALUES (1, '+12125550101', 'Dana', 'Met at fair\nAnother phone number: 212-555-0199\nWants a quote', " + (now + 86400000) + ", 'Call back', NULL, NULL, 1, 2, 1)");
        old.execSQL("INSERT INTO customers VALUES (2, '+12125550102', 'Avi', NULL, NULL, NULL, NULL, NULL, 0, NULL, 3)");
        old.execSQL("INSERT INTO events VALUES (1, '+12125550101', 'incomingCall', " + (now - 7200000) + ", 60000)");
        old.execSQL("INSERT INTO events VALUES (2, '+12125550101', 'missedCall', " + (now - 3600000) + ", 0)");
        old.execSQL("INSERT INTO events VALUES (3, '+12125550102', 'outgoingCall', " + (now - 1800000) + ", 30000)");
        old.execSQL("INSERT INTO events VALUES (4, '+12125550000', 'missedCall', " + (now - 900000) + ", 0)");
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = helper.getWritableDatabase();
        TreeMap<String, String> upgraded = schema(db);
        for (String t : fresh.keySet()) {
            System.out.println("FRESH " + t + ": " + fresh.get(t));
            System.out.println("UPGRD " + t + ": " + upgraded.get(t));
        }
        System.out.println("ALL UPGRADED " + upgraded.keySet());
        Customer dana = helper.findCustomer("com.tormetia.leader.item/phone", "+12125550101");
        System.out.println("dana " + dana.getName() + " " + dana.getStatus() + " notes=" + dana.getNotesHtml());
        for (Data d : dana.getData(app, null)) System.out.println("  data " + d.mimetype + " " + d.data1 + " " + d.data2 + " " + d.data4);
        System.out.println("rem " + helper.getReminders(dana.getId()).size());
        for (Log l : helper.getLog(dana.getId())) System.out.println("  log " + l);
        for (Label l : Label.getLabels(app)) System.out.println("  label " + l.name + " " + l.getDisplayOrder());
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM events", null); c.moveToFirst(); System.out.println("events " + c.getInt(0));
    }
}
