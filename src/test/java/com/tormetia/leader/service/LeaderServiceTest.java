package com.tormetia.leader.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import callerid.CallerIdServer;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DataPhoneNumber;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Reminder;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.settings.SettingsAutoSMSActivity;
import com.tormetia.leader.settings.SettingsAutoSMSAfterMissedCallFromLeadActivity;
import com.tormetia.leader.settings.SettingsAutoSMSAfterMissedCallFromCustomerActivity;
import com.tormetia.leader.ui.MainActivityTest;
import com.tormetia.leader.ui.ManageCustomerActivity;
import com.tormetia.leader.ui.RemindersTest;
import com.tormetia.leader.utils.ServiceStarterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeaderServiceTest {

    private static final String PHONE_MIME = "com.tormetia.leader.item/phone";

    private Application app;
    private TelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        MainActivityTest.newProcess();
        Prefs.setWelcomeComplete(app, true);
        // What the user granted and what the SIM tells
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkCountryIso("us");
    }

    /** The service the way the app starts it: one of its screens came to the foreground. */
    private LeaderService startService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LeaderService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LeaderService.class, started).create().startCommand(0, 1).get();
    }

    /** A call state as telephony delivers it to the listener the app registered. */
    private void callState(int state, String number) {
        shadowOf(telephony).getListener().onCallStateChanged(state, number);
        ShadowLooper.idleMainLooper();
    }

    /** The call view among the windows shown, or null. */
    private View callView() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.textView15) != null) return view;
        }
        return null;
    }

    private <T extends SettingsAutoSMSActivity> T enableAutoSms(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        activity.findViewById(R.id.checkBox1).performClick();
        return activity;
    }

    // J24: a missed call from an unknown number makes a lead, logs the missed call, shows the call view
    // and the missed-calls notification, and sends the missed-call SMS the user wrote
    @Test
    public void j24_missedCallFromUnknownNumberMakesLeadAndSendsSms() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingsAutoSMSAfterMissedCallFromLeadActivity settings = enableAutoSms(SettingsAutoSMSAfterMissedCallFromLeadActivity.class);
        settings.findViewById(R.id.buttonModifyText).performClick();
        ((EditText) settings.findViewById(R.id.messageText)).setText("Busy now, I will call you back. Dana's Garden");
        ((ViewGroup) settings.findViewById(R.id.buttonsOkCancel)).getChildAt(1).performClick();
        startService();

        callState(TelephonyManager.CALL_STATE_RINGING, "(212) 555-0123");
        idleFor(1);
        assertEquals(app.getString(R.string.new_lead), ((TextView) callView().findViewById(R.id.textView9)).getText().toString());
        callState(TelephonyManager.CALL_STATE_IDLE, "");

        Customer lead = DbHelper.getInstance(app).findCustomer(PHONE_MIME, "+12125550123");
        assertEquals("lead", lead.getStatus());
        assertEquals("missedCall", lead.latestEventType);
        Notification missed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        assertEquals(app.getString(R.string.notification_leads_missed_calls_text, 1) + "\n", missed.extras.getString(Notification.EXTRA_TITLE));

        idleFor(12);
        assertEquals("+12125550123: Busy now, I will call you back. Dana's Garden\n\n" + creditLine(), lastSms());
    }

    // A missed call from a customer sends the customer SMS with its composed text, and no lead SMS when that one
    // is off; without the permission to draw over other apps there is no call view
    @Test
    public void missedCallFromCustomerSendsComposedCustomerSms() {
        ShadowSettings.setCanDrawOverlays(false);
        enableAutoSms(SettingsAutoSMSAfterMissedCallFromCustomerActivity.class);
        startService();
        callState(TelephonyManager.CALL_STATE_RINGING, "+44 20 7946 0018");
        assertNull(callView());
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        idleFor(12);
        assertNull(lastSms());

        // The user makes the new lead a customer on its card
        Customer lead = DbHelper.getInstance(app).findCustomer(PHONE_MIME, "+442079460018");
        Intent card = new Intent(app, ManageCustomerActivity.class).putExtra(ManageCustomerActivity.FIELD_CUSTOMER_ID, lead.getId());
        ManageCustomerActivity manage = Robolectric.buildActivity(ManageCustomerActivity.class, card).setup().get();
        shadowOf(manage).clickMenuItem(R.id.actionAddCustomer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("customer", DbHelper.getInstance(app).getCustomer(lead.getId()).getStatus());

        callState(TelephonyManager.CALL_STATE_RINGING, "+44 20 7946 0018");
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        idleFor(12);
        assertEquals("+442079460018: " + app.getString(R.string.sms_intro_missed_call_from_customer) + "\n\n" + creditLine(), lastSms());
        assertEquals("missedCall", DbHelper.getInstance(app).getCustomer(lead.getId()).latestEventType);
    }

    // Marking a caller "not a customer" on the call view ignores this and later calls from that number
    @Test
    public void notCustomerFromCallViewIgnoresItsCalls() {
        ShadowSettings.setCanDrawOverlays(true);
        enableAutoSms(SettingsAutoSMSAfterMissedCallFromLeadActivity.class);
        startService();
        callState(TelephonyManager.CALL_STATE_RINGING, "(415) 555-0199");
        idleFor(1);
        ArrayList<View> notCustomer = new ArrayList<>();
        callView().findViewsWithText(notCustomer, app.getString(R.string.call_view_not_customer), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        notCustomer.get(0).performClick();
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        callState(TelephonyManager.CALL_STATE_RINGING, "(415) 555-0199");
        idleFor(1);
        assertNull(callView());
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        idleFor(12);

        Customer caller = DbHelper.getInstance(app).findCustomer(PHONE_MIME, "+14155550199");
        assertEquals("notCustomer", caller.getStatus());
        assertEquals("add", caller.latestEventType);
        assertNull(lastSms());
    }

    /** The caller-ID server, set on the config console, with the right to end calls and to draw the call view or not. */
    private CallerIdServer callerIdServer(boolean canDrawOverlays) throws Exception {
        CallerIdServer server = new CallerIdServer(0, new File("stubs/callerid/numbers.csv"));
        StartApp.console(app, "{\"sync_me_access_token\": \"local\", \"sync_me_base_url\": \"" + server.getBaseUrl() + "\"}");
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        return server;
    }

    // J24 caller ID: with the lookup's token and address set on the config console, a first call from a number that
    // the caller-ID server lists as spam is ended and its new lead removed while "Block spam calls" is on, and an
    // unknown caller that it names gets that name
    @Test
    public void callerIdLookupBlocksSpamAndNamesCaller() throws Exception {
        CallerIdServer server = callerIdServer(true);
        try {
            Prefs.setBlockSpam(app, true);
            MainActivityTest.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            startService();

            callState(TelephonyManager.CALL_STATE_RINGING, "(212) 555-0177");
            RemindersTest.waitUntil(() -> DbHelper.getInstance(app).findCustomer(PHONE_MIME, "+12125550177") == null);
            assertNull(DbHelper.getInstance(app).findCustomer(PHONE_MIME, "+12125550177"));
            assertNull(callView());
            callState(TelephonyManager.CALL_STATE_IDLE, "");

            callState(TelephonyManager.CALL_STATE_RINGING, "(312) 555-0188");
            RemindersTest.waitUntil(() -> !DbHelper.getInstance(app).findCustomer(PHONE_MIME, "+13125550188").getName().isEmpty());
            assertEquals("Rosa Diaz", DbHelper.getInstance(app).findCustomer(PHONE_MIME, "+13125550188").getName());
        } finally {
            server.stop();
        }
    }

    // Spam blocking also works with no call view (no permission to draw over other apps), and the spammer whose new
    // lead was removed gets no missed-call SMS
    @Test
    public void spamBlockedWithoutCallViewGetsNoSms() throws Exception {
        CallerIdServer server = callerIdServer(false);
        try {
            Prefs.setBlockSpam(app, true);
            enableAutoSms(SettingsAutoSMSAfterMissedCallFromLeadActivity.class);
            MainActivityTest.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            startService();

            callState(TelephonyManager.CALL_STATE_RINGING, "(212) 555-0177");
            RemindersTest.waitUntil(() -> DbHelper.getInstance(app).findCustomer(PHONE_MIME, "+12125550177") == null);
            assertNull(DbHelper.getInstance(app).findCustomer(PHONE_MIME, "+12125550177"));
            callState(TelephonyManager.CALL_STATE_IDLE, "");
            idleFor(12);
            assertNull(lastSms());
        } finally {
            server.stop();
        }
    }

    // Tapping "spam" on the call view of a lead that the caller-ID server lists as spam removes the lead, and the
    // alarm of its reminder with it
    @Test
    public void spamButtonRemovesLeadWithItsReminderAlarm() throws Exception {
        CallerIdServer server = callerIdServer(true);
        try {
            MainActivityTest.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            DbHelper db = DbHelper.getInstance(app);
            Customer lead = db.addCustomer("manual", "lead", "", "");
            lead.addData(app, new DataPhoneNumber(app, true, -1, "(212) 555-0177", "mobile", "", null));
            db.addReminder(new Reminder(lead.getId(), "Call back", new Date(System.currentTimeMillis() + 86400000)));
            startService();

            callState(TelephonyManager.CALL_STATE_RINGING, "(212) 555-0177");
            RemindersTest.waitUntil(() -> {
                idleFor(1);
                return callView() != null && callView().findViewById(R.id.buttonSpam).getVisibility() == View.VISIBLE;
            });
            callView().findViewById(R.id.buttonSpam).performClick();
            assertNull(db.findCustomer(PHONE_MIME, "+12125550177"));
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                assertNotEquals("ACTION_REMINDER", shadowOf(alarm.operation).getSavedIntent().getAction());
            }
        } finally {
            server.stop();
        }
    }

    // On boot the receiver opens the invisible starter screen, which starts the service
    @Test
    public void bootStartsServiceThroughStarterScreen() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent starter = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceStarterActivity.class.getName(), starter.getComponent().getClassName());
        ServiceStarterActivity activity = Robolectric.buildActivity(ServiceStarterActivity.class, starter).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(LeaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The last SMS sent, as "number: text". */
    private static String lastSms() {
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        return sms == null ? null : sms.getDestinationAddress() + ": " + String.join("", sms.getParts());
    }

    private String creditLine() {
        return app.getString(R.string.credit_sent_with, app.getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=" + app.getPackageName());
    }
}
