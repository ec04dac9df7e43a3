package com.tormetia.leader.db;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.provider.CallLog;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.ui.MainActivityTest;
import com.tormetia.leader.ui.RemindersTest;
import com.tormetia.leader.ui.WelcomeTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallLogImportTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        MainActivityTest.newProcess();
        Prefs.setWelcomeComplete(app, true);
    }

    // J25: the first launch with the permissions granted imports the last three days' calls from callers who are
    // not contacts (incoming and missed) as customers, as its progress text says; a later launch does not import again
    @Test
    public void j25_firstLaunchImportsRecentCallsFromUnknownCallers() throws Exception {
        allowAllBut(null);
        callLog();
        launch();
        assertEquals("Adding your recent calls as customers…", waitForImport().toString());

        assertEquals("customer", find("+12025550101").getStatus());
        assertEquals(DbHelper.EVENT_TYPE_MISSED_CALL, call("+12025550101").type);
        assertEquals(DbHelper.EVENT_TYPE_INCOMING_CALL, call("+12025550102").type);
        assertEquals(65000, call("+12025550102").duration);
        for (String notImported : new String[] {"+12025550103", "+12025550104", "+12025550105"}) {
            assertNull(find(notImported));
        }
        call("+12025550106", -1, 0, CallLog.Calls.MISSED_TYPE, null);
        launch();
        assertNull(find("+12025550106"));
    }

    // The user declines the call log permission: nothing is imported, and the next launch once it is granted does
    @Test
    public void importWaitsForCallLogPermission() throws Exception {
        allowAllBut(Manifest.permission.READ_CALL_LOG);
        callLog();
        MainActivity main = launch();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        WelcomeTest.dialogButton(DialogInterface.BUTTON_POSITIVE, R.string.permissions_warning_message);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                Arrays.stream(asked).mapToInt(app::checkSelfPermission).toArray());
        waitForImport();
        assertNull(find("+12025550101"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        launch();
        waitForImport();
        assertNotNull(find("+12025550101"));
    }

    // A number that called twice, or that a customer already has, stays one customer with the calls logged on it
    @Test
    public void importKeepsOneCustomerPerNumber() throws Exception {
        allowAllBut(null);
        long dana = RemindersTest.addContact(app, false, "Dana Reed", null, "(202) 555-0107");
        call("+12025550107", -2, 30, CallLog.Calls.INCOMING_TYPE, null);
        call("+12025550108", -3, 0, CallLog.Calls.MISSED_TYPE, null);
        call("+12025550108", -1, 0, CallLog.Calls.MISSED_TYPE, null);
        launch();
        waitForImport();

        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        for (String number : new String[] {"+12025550107", "+12025550108"}) {
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "data", "data_data1 = ?", new String[] {number}));
        }
        assertEquals(dana, find("+12025550107").getId());
        assertEquals(DbHelper.EVENT_TYPE_INCOMING_CALL, call("+12025550107").type);
    }

    /** The calls of the last days, as the phone logged them. */
    private void callLog() {
        call("+12025550101", -1, 0, CallLog.Calls.MISSED_TYPE, null);
        call("+12025550102", -24, 65, CallLog.Calls.INCOMING_TYPE, null);
        call("+12025550103", -2, 30, CallLog.Calls.INCOMING_TYPE, "Bob Stone");
        call("+12025550104", -3, 40, CallLog.Calls.OUTGOING_TYPE, null);
        call("+12025550105", -5 * 24, 0, CallLog.Calls.MISSED_TYPE, null);
    }

    private void call(String number, int hoursAgo, long seconds, int type, String cachedName) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hoursAgo));
        row.put(CallLog.Calls.DURATION, seconds);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.CACHED_NAME, cachedName);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /**
     * The system as a user who allowed all the app asks for but the one denied (may be null) leaves it: permissions,
     * drawing over other apps, no battery optimisation.
     */
    public static void allowAllBut(String denied) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!permission.equals(denied)) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    private MainActivity launch() {
        return MainActivityTest.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Waits, as the user does, until the import's progress dialog closes; returns the text it showed. */
    public static CharSequence waitForImport() throws InterruptedException {
        Dialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) progress = dialog;
        }
        assertNotNull(progress);
        final Dialog shown = progress;
        WelcomeTest.waitFor(() -> !shown.isShowing());
        return shadowOf((ProgressDialog) shown).getMessage();
    }

    private Customer find(String e164) {
        return DbHelper.getInstance(app).findCustomer("com.tormetia.leader.item/phone", e164);
    }

    /** The call logged for the customer of this number (the events after its "add"). */
    private Log call(String e164) {
        Customer customer = find(e164);
        assertNotNull(e164, customer);
        for (Log event : DbHelper.getInstance(app).getLog(customer.getId())) {
            if (!event.type.equals(DbHelper.EVENT_TYPE_ADD)) return event;
        }
        fail("no call logged for " + e164);
        return null;
    }
}
