/*
 * Robolectric tests of the prompts around the main screen. They cover the permission requests and
 * the permissions screen, the star rating dialog from the drawer, the what's-new dialog after a
 * version bump, and sale campaigns fired by alarms and notifications. setUp installs the
 * providers, resets the process state and marks the welcome flow complete, and launch starts the
 * app from its launcher intent. Dialogs are found among the shown dialogs by title or as the
 * latest one. The looper is idled after taps so posted work runs before the next check.
 */
package com.tormetia.leader.utils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.db.CallLogImportTest;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.ui.MainActivityTest;
import com.tormetia.leader.ui.PermissionsActivity;
import com.tormetia.leader.ui.UpgradeToProActivity;
import com.tormetia.leader.ui.WelcomeTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        MainActivityTest.newProcess();
        Prefs.setWelcomeComplete(app, true);
    }

    // J27: the first main screen asks for the permissions, then drawing over other apps, then leaving battery
    // optimisation; one declined leaves a warning that opens the permissions screen, which asks for it again
    @Test
    public void j27_permissionsAskedThenPermissionsScreen() {
        MainActivity main = launch();
        // Idling half a second of looper time lets the permissions warning show before its button
        // is tapped.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        WelcomeTest.dialogButton(DialogInterface.BUTTON_POSITIVE, R.string.permissions_warning_message);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG)));
        // Every asked permission is granted except READ_CALL_LOG, so the results passed below
        // decline exactly that one. It is the one the permissions screen must ask for again later.
        for (String permission : asked) {
            if (!permission.equals(Manifest.permission.READ_CALL_LOG)) shadowOf(app).grantPermissions(permission);
        }
        // The grant results come from checkSelfPermission, so they match what the shadow
        // application was just granted.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                Arrays.stream(asked).mapToInt(app::checkSelfPermission).toArray());
        ShadowLooper.idleMainLooper();

        WelcomeTest.dialogButton(DialogInterface.BUTTON_POSITIVE, R.string.permissions_overlay_message);
        Intent overlay = shadowOf(main).getNextStartedActivityForResult().intent;
        // The overlay grant is set before the overlay settings result is delivered; the next
        // started-for-result intent is then the battery optimisation request, answered the same
        // way.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(overlay, 0, null);
        Intent battery = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(main).receiveResult(battery, 0, null);
        ShadowLooper.idleMainLooper();

        // Earlier starts are cleared, so the next started activity is the one opened by the
        // warning's button.
        shadowOf(main).clearNextStartedActivities();
        WelcomeTest.dialogButton(DialogInterface.BUTTON_POSITIVE, R.string.permissions_warning_message);
        Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), screen.getComponent().getClassName());
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, screen).setup().get();
        // Only the app-permissions button is enabled: the overlay and battery requests were
        // granted, the call log was not.
        assertTrue(permissions.findViewById(R.id.buttonAppPermissions).isEnabled());
        assertFalse(permissions.findViewById(R.id.buttonOverlayPermissions).isEnabled());
        assertFalse(permissions.findViewById(R.id.buttonIgnoreBatteryOptimizations).isEnabled());
        permissions.findViewById(R.id.buttonAppPermissions).performClick();
        assertEquals(Arrays.asList(Manifest.permission.READ_CALL_LOG),
                Arrays.asList(shadowOf(permissions).getLastRequestedPermission().requestedPermissions));
    }

    // The rate request from the drawer: stars, then feedback for four stars (contact us) and the store for five;
    // "don't show again" is offered from the second showing on
    @Test
    @Config(qualifiers = "h1024dp")
    public void j27_rateRequestStars() {
        MainActivity main = launch();
        // The drawer item's text is the rate string formatted with the app name, so the lookup
        // matches the drawer.
        String rate = app.getString(R.string.menu_rate_app, app.getString(R.string.app_name));
        MainActivityTest.drawerItem(main, rate).performClick();
        View dialog = rateDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutPrompt2).getVisibility());
        // On the first showing, neither the don't-show-again button nor Send is shown.
        assertFalse(dialog.findViewById(R.id.buttonDontShowAgain2).isShown());
        assertFalse(dialog.findViewById(R.id.buttonSend).isShown());
        // Four stars lead to the feedback panel, whose button starts a mailto: intent.
        dialog.findViewById(R.id.buttonStar4).performClick();
        dialog.findViewById(R.id.buttonSend).performClick();
        assertTrue(dialog.findViewById(R.id.layoutThanksFeedback).isShown());
        dialog.findViewById(R.id.buttonSendFeedback).performClick();
        assertEquals("mailto", shadowOf(main).getNextStartedActivity().getData().getScheme());

        MainActivityTest.drawerItem(main, rate).performClick();
        dialog = rateDialog();
        // From the second showing, don't-show-again is offered. Five stars lead to the rate panel,
        // whose button opens the store details page for this package.
        assertTrue(dialog.findViewById(R.id.buttonDontShowAgain2).isShown());
        dialog.findViewById(R.id.buttonStar5).performClick();
        dialog.findViewById(R.id.buttonSend).performClick();
        assertTrue(dialog.findViewById(R.id.layoutThanksRate).isShown());
        dialog.findViewById(R.id.buttonRate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    // What's new shows once on the first launch after an update (not after a fresh install); the paid state
    // (set as the store's purchase callback would) keeps the sale campaigns out of the way
    @Test
    public void whatsNewOnceAfterUpdate() throws Exception {
        CallLogImportTest.allowAllBut(null);
        Prefs.setPurchased(app, Prefs.getProSubscriptionProductID(app), System.currentTimeMillis());
        launch();
        // A fresh install shows no what's new.
        assertNull(messageDialog(app.getString(R.string.whats_new_title)));
        CallLogImportTest.waitForImport();

        // Bumping the installed versionCode and rerunning the application's onCreate presents an
        // update. The next launch shows what's new, and the launch after it is dismissed does not.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        app.onCreate();
        launch();
        Dialog whatsNew = messageDialog(app.getString(R.string.whats_new_title));
        assertNotNull(whatsNew);
        whatsNew.dismiss();
        launch();
        assertNull(messageDialog(app.getString(R.string.whats_new_title)));
    }

    // A sale campaign: the app start schedules its alarm; when it goes off inside the campaign's window it posts a
    // notification that opens the app on the campaign's dialog, whose button opens the upgrade screen. The first-open
    // sale's alarm goes off days after the first launch, and delivered before that it posts nothing.
    @Test
    public void campaignAlarmNotificationAndDialog() throws Exception {
        CallLogImportTest.allowAllBut(null);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm firstOpen = alarm(alarms, "SALE-FIRSTOPEN");
        // The first-open sale's trigger must be more than 71 hours after now.
        assertTrue(firstOpen.getTriggerAtMs() > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(71));
        // Sending the alarm's saved intent by hand delivers it before its trigger time, and no
        // notification may follow.
        app.sendBroadcast(shadowOf(firstOpen.operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The dated sales (new year, black friday...) are the ones live on today's date, if any
        ScheduledCampaigns.Campaign live = ScheduledCampaigns.getInstance().getCurrentActiveCampaign(app);
        // With no dated campaign live today, the rest is skipped, so what is checked depends on
        // the date the test runs.
        if (live == null) return;
        app.sendBroadcast(shadowOf(alarm(alarms, live.id(app)).operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
        Notification sale = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(live.title(app), shadowOf(sale).getContentTitle().toString());
        // The notification's content intent opens MainActivity on the campaign dialog. Its
        // positive button must open the upgrade screen and clear the notification, and a later
        // launch must not show the dialog again.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(sale.contentIntent).getSavedIntent()).setup().get();
        ShadowLooper.idleMainLooper();
        click(messageDialog(live.title(app)).getWindow().getDecorView(), live.positiveButtonText(app));
        assertEquals(UpgradeToProActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        CallLogImportTest.waitForImport();
        launch();
        assertNull(messageDialog(live.title(app)));
    }

    // The birthday sale, whose text is HTML only, notifies with that text (its April window moved to now)
    @Test
    public void birthdaySaleNotificationShowsItsText() {
        ScheduledCampaigns campaigns = new ScheduledCampaigns();
        List<ScheduledCampaigns.Campaign> list = ReflectionHelpers.getField(campaigns, "campaigns");
        // The birthday sale is taken from index 1 of the private campaigns list. The wrapper
        // delegates texts and conditions to it but puts start and notification an hour ago and the
        // end a day after start, so now falls inside the window.
        ScheduledCampaigns.Campaign birthday = list.get(1);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        list.set(1, campaigns.new Campaign() {
            @Override public String id(Context context) { return birthday.id(context); }
            @Override public String title(Context context) { return birthday.title(context); }
            @Override public String message(Context context) { return birthday.message(context); }
            @Override public String messageHtml(Context context) { return birthday.messageHtml(context); }
            @Override public boolean isConditionsMet(Context context) { return birthday.isConditionsMet(context); }
            @Override public Calendar campaignStart(Context context) { return (Calendar) start.clone(); }
            @Override public Calendar notificationDate(Context context) { return campaignStart(context); }
            @Override public Calendar campaignEnd(Context context) {
                Calendar end = campaignStart(context);
                end.add(Calendar.DAY_OF_YEAR, 1);
                return end;
            }
        });
        // onReceive is called directly with an intent whose action is the campaign id, as the
        // saved alarm intents carry.
        campaigns.onReceive(app, new Intent(birthday.id(app)));
        Notification sale = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(birthday.title(app), shadowOf(sale).getContentTitle().toString());
        // The expected text is the HTML message converted by Utils.fromHtml, compared as plain
        // strings.
        assertEquals(Utils.fromHtml(birthday.messageHtml(app)).toString(), String.valueOf(shadowOf(sale).getContentText()));
    }

    private MainActivity launch() {
        return MainActivityTest.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The alarm matches when the action of its PendingIntent's saved intent equals the
            // given action.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        // fail throws, so the return after it is not reached.
        fail("no alarm for " + action);
        return null;
    }

    /** The showing MessageDialog with this title, or null. */
    private static Dialog messageDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView titleView = dialog.findViewById(R.id.textViewTitle);
            // Only showing dialogs that have the title view with exactly this text match;
            // contentEquals compares against the CharSequence, styled or not.
            if (dialog.isShowing() && titleView != null && title.contentEquals(titleView.getText())) return dialog;
        }
        return null;
    }

    private static View rateDialog() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Returns the root of the dialog's content, found through layoutPrompt2, so stars, buttons
        // and panels can all be looked up from it.
        return dialog.findViewById(R.id.layoutPrompt2).getRootView();
    }

    private static void click(View root, String text) {
        // WelcomeTest.find looks up the view showing this text under root; the assert fails the
        // test if none is found.
        View view = WelcomeTest.find(root, text);
        assertNotNull(view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
