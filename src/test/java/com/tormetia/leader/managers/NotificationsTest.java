/*
 * Checks notifications, alarms and broadcast-opened screens in Robolectric. Before each test,
 * setUp takes the test application, installs providers through StartApp and marks the welcome as
 * complete. The tests drive the app with broadcasts and direct calls and then read the shadow
 * state. They look up posted notifications by id through shown, read started activities through
 * nextStartedActivity, which first runs pending main-looper work, and read the latest launcher
 * badge count through lastBadge.
 */
package com.tormetia.leader.managers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.service.MyFirebaseMessagingService;
import com.tormetia.leader.ui.GiftMessageActivity;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.ui.UpgradeToProActivity;
import com.tormetia.leader.ui.UsageMessageActivity;
import com.tormetia.leader.utils.ScheduledCampaigns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        Prefs.setWelcomeComplete(app, true);
    }

    private Intent nextStartedActivity() {
        // Broadcast receivers and posted work run only when the main looper idles, so without this
        // step the started-activity queue could still be empty. Each read removes an intent from
        // the queue, so repeated calls drain it.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    private Notification shown(int id) {
        // Returns null when nothing is posted under the id, which the assertNull checks rely on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    // J28: the usage alarm, set when the app first starts, shows the nudge when the app was not opened for a day;
    // its Open button starts the app, and once the app was opened the alarm shows nothing
    @Test
    public void j28_usageNudgeWhenAppNotOpenedForADay() {
        ScheduledAlarm usage = null;
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Matches the alarm by the action of its saved intent, keeping the last match.
            if ("ACTION_USAGE_NOTIFICATION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) usage = alarm;
        }
        assertNotNull(usage);
        // Expects the trigger 48 hours ahead (172,800,000 ms), within one minute of tolerance.
        assertEquals(System.currentTimeMillis() + 48 * 3600 * 1000L, usage.getTriggerAtMs(), 60 * 1000L);
        // The same intent is fired twice: once before the app is opened and once after.
        Intent fired = shadowOf(usage.operation).getSavedIntent();

        app.sendBroadcast(fired);
        Intent nudge = nextStartedActivity();
        assertEquals(UsageMessageActivity.class.getName(), nudge.getComponent().getClassName());
        UsageMessageActivity activity = Robolectric.buildActivity(UsageMessageActivity.class, nudge).setup().get();
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, app.getString(R.string.usage_message_open), View.FIND_VIEWS_WITH_TEXT);
        for (View button : buttons) {
            // Only Button views are clicked, so any other view showing the same text is not
            // clicked.
            if (button instanceof Button) button.performClick();
        }
        assertTrue(activity.isFinishing());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, open).setup();
        // Drains whatever MainActivity starts, so the assertNull below sees only what the second
        // broadcast starts.
        while (nextStartedActivity() != null) { }

        app.sendBroadcast(fired);
        assertNull(nextStartedActivity());
    }

    // The missed calls notification and the launcher badge follow the counts: a rise alerts and opens the leads
    // tab, a fall updates silently, none clears it; the badge adds the reminders that went off
    @Test
    public void missedCallsNotificationAndBadgeFollowCounts() {
        // A launcher that shows badges
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // Registers a receiver for the badge action so that a handler for BADGE_COUNT_UPDATE
        // exists in the package manager.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        // The expected badge equals the sum of the three counts: 1+2+1=4, then 1+0+1=2, then 0.
        // The title uses the second count, 2, followed by "\n".
        NotificationsManager.handleMissedCallsNotification(app, 1, 2, 1);
        Notification missed = shown(NotificationsManager.NOTIF_ID_MISSED_CALLS);
        assertEquals(app.getString(R.string.notification_leads_missed_calls_text, 2) + "\n", missed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.id.navigationLeads, shadowOf(missed.contentIntent).getSavedIntent().getIntExtra("navigate", 0));
        // A cleared FLAG_ONLY_ALERT_ONCE means this posting alerts.
        assertEquals(0, missed.flags & Notification.FLAG_ONLY_ALERT_ONCE);
        assertEquals(4, lastBadge());

        NotificationsManager.handleMissedCallsNotification(app, 1, 0, 1);
        missed = shown(NotificationsManager.NOTIF_ID_MISSED_CALLS);
        // With the second count at 0, the tap target moves from the leads tab to the customers
        // tab, and the flag is set so the update is silent.
        assertEquals(R.id.navigationCustomers, shadowOf(missed.contentIntent).getSavedIntent().getIntExtra("navigate", 0));
        assertTrue((missed.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertEquals(2, lastBadge());

        NotificationsManager.handleMissedCallsNotification(app, 0, 0, 0);
        // With all counts at zero, the notification is cancelled rather than updated.
        assertNull(shown(NotificationsManager.NOTIF_ID_MISSED_CALLS));
        assertEquals(0, lastBadge());
    }

    private int lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks the broadcasts from newest to oldest and returns the badge_count of the latest
        // badge update, or -1 if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }

    // A push message with a notification shows as the app's message notification that opens the app; a message
    // with data only shows nothing
    @Test
    public void pushMessageShownAsNotification() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1040");
        // A copy is sent here, so this data-only extra does not carry into the second message
        // built on push. Without the gcm.n.e flag, no notification is expected.
        service.handleIntent(new Intent(push).putExtra("google.message_id", "0:1001").putExtra("offer", "spring"));
        assertNull(shown(NotificationsManager.NOTIF_ID_MESSAGES));

        // gcm.n.e "1" marks a message with a notification, and gcm.n.title and gcm.n.body give its
        // title and text.
        service.handleIntent(push.putExtra("google.message_id", "0:1002")
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Spring offer").putExtra("gcm.n.body", "Pro at half price"));
        Notification message = shown(NotificationsManager.NOTIF_ID_MESSAGES);
        assertEquals("Spring offer", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pro at half price", message.extras.getString(Notification.EXTRA_TEXT));
        // The channel id is the notification id written as a string.
        assertEquals(String.valueOf(NotificationsManager.NOTIF_ID_MESSAGES), message.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(message.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // The store's install referrer is kept, decoded, with the user's details
    @Test
    public void installReferrerBroadcastKeepsReferrer() {
        // The referrer arrives percent-encoded, and the assertion expects it stored decoded.
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail"));
        ShadowLooper.idleMainLooper();
        assertEquals("utm_source=newsletter&utm_medium=email", Prefs.createUserInfoMap(app).get("referrer"));
    }

    // The gift alarm opens the gift of the campaign running now, if any; with Pro on, it opens nothing
    @Test
    public void giftMessageShowsRunningCampaign() {
        // Explicit intent to NotificationsManager as a receiver, carrying the gift action.
        Intent gift = new Intent(app, NotificationsManager.class).setAction("ACTION_GIFT_NOTIFICATION");
        // Read before the broadcast. Whether a campaign is running depends on the current time, so
        // both branches below can occur.
        ScheduledCampaigns.Campaign running = ScheduledCampaigns.getInstance().getCurrentActiveCampaign(app);
        app.sendBroadcast(gift);
        Intent started = nextStartedActivity();
        if (running == null) {
            assertNull(started);
        } else {
            GiftMessageActivity activity = Robolectric.buildActivity(GiftMessageActivity.class, started).setup().get();
            assertEquals(running.title(app), ((TextView) activity.findViewById(R.id.textViewGiftTitle)).getText().toString());
            activity.findViewById(R.id.buttonGiftPositive).performClick();
            assertTrue(activity.isFinishing());
            // Drains what the positive button started, so the final assertNull sees only the
            // second broadcast.
            while (nextStartedActivity() != null) { }
        }

        // Pro through the free trial
        Robolectric.buildActivity(UpgradeToProActivity.class).setup().get().findViewById(R.id.layoutButtonTrialWithCoupon).performClick();
        // The trial button is clicked first, which the expectation below treats as Pro on, so the
        // same gift broadcast must start nothing.
        app.sendBroadcast(gift);
        assertNull(nextStartedActivity());
    }
}
