package com.tormetia.leader.db;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.CallLog;

import androidx.appcompat.app.AlertDialog;

import com.tormetia.leader.StartApp;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallLogImportTest {

    private static final long HOUR = 60 * 60 * 1000;
    private static final String PHONE = "com.tormetia.leader.item/phone";

    private Context app;

    /** The system's call log: a table the way CallLogProvider keeps it, queried with the caller's arguments. */
    public static class SystemCallLog extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("calls", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        // A new process: the database helper is a static that outlives the application Robolectric makes per test
        Field instance = DbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.buildContentProvider(SystemCallLog.class).create(CallLog.AUTHORITY);
        Prefs.setWelcomeComplete(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        call("+12025550101", -1, 0, CallLog.Calls.MISSED_TYPE, null);
        call("+12025550102", -24, 65, CallLog.Calls.INCOMING_TYPE, null);
        call("+12025550103", -2, 30, CallLog.Calls.INCOMING_TYPE, "Bob Stone");
        call("+12025550104", -3, 40, CallLog.Calls.OUTGOING_TYPE, null);
        call("+12025550105", -5 * 24, 0, CallLog.Calls.MISSED_TYPE, null);
    }

    // J25: the first launch with the permissions granted imports the last three days' calls from callers who are
    // not contacts (incoming and missed); a later launch does not import again
    @Test
    public void j25_firstLaunchImportsRecentCallsFromUnknownCallers() throws Exception {
        grantAllBut(null);
        launch();
        waitForImport();

        assertEquals(DbHelper.EVENT_TYPE_MISSED_CALL, latestCall("+12025550101").type);
        Log incoming = latestCall("+12025550102");
        assertEquals(DbHelper.EVENT_TYPE_INCOMING_CALL, incoming.type);
        assertEquals(65000, incoming.duration);
        assertNull(find("+12025550103"));
        assertNull(find("+12025550104"));
        assertNull(find("+12025550105"));

        call("+12025550106", -1, 0, CallLog.Calls.MISSED_TYPE, null);
        launch();
        assertNull(find("+12025550106"));
    }

    // Without the call log permission (the user declined it) nothing is imported, and the import runs at the
    // next launch once it is granted
    @Test
    public void importWaitsForCallLogPermission() throws Exception {
        grantAllBut(Manifest.permission.READ_CALL_LOG);
        MainActivity main = launch();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            answers[i] = app.checkSelfPermission(asked[i]);
        }
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, answers);
        waitForImport();
        assertNull(find("+12025550101"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        launch();
        waitForImport();
        assertNotNull(find("+12025550101"));
    }

    private void call(String number, int hoursAgo, long seconds, int type, String cachedName) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis() + hoursAgo * HOUR);
        row.put(CallLog.Calls.DURATION, seconds);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.CACHED_NAME, cachedName);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    private void grantAllBut(String denied) throws Exception {
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String permission : requested) {
            if (!permission.equals(denied)) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
    }

    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Waits, as the user does, until the import's progress dialog closes. */
    private static void waitForImport() throws InterruptedException {
        ProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) progress = (ProgressDialog) dialog;
        }
        assertNotNull(progress);
        for (int i = 0; i < 300 && progress.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(progress.isShowing());
    }

    private Customer find(String e164) {
        return DbHelper.getInstance(app).findCustomer(PHONE, e164);
    }

    private Log latestCall(String e164) {
        Customer customer = find(e164);
        assertNotNull(customer);
        List<Log> log = DbHelper.getInstance(app).getLog(customer.getId());
        for (Log event : log) {
            if (!event.type.equals(DbHelper.EVENT_TYPE_ADD)) return event;
        }
        fail("no call logged for " + e164);
        return null;
    }
}
