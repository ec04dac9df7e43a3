package com.tormetia.leader.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Reminder;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.settings.SettingsActivity;
import com.tormetia.leader.utils.FragmentHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        newProcess();
        Prefs.setWelcomeComplete(app, true);
    }

    /** A new process: the database helper and Firebase are statics that outlive the application made per test. */
    public static void newProcess() throws Exception {
        Field instance = DbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    // J02: the main screen shows its toolbar and the five tabs in the pager, Customers first on a first run; a tab
    // the user taps in the bottom bar is where the next launch opens
    @Test
    public void j02_mainScreenShowsFiveTabs() {
        MainActivity activity = launch(launcher());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(tab(R.id.navigationCustomers), currentTab(activity));

        bottomTab(activity, tab(R.id.navigationLabels)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(tab(R.id.navigationLabels), currentTab(activity));
        assertEquals(tab(R.id.navigationLabels), currentTab(launch(launcher())));
    }

    // J21: a minimum version above the app's (379) set on the config console shows the old-version screen at the next
    // launch instead of the main screen; a value that the console leaves unset keeps its default
    @Test
    public void j21_consoleMinimumVersionAboveAppsShowsOldVersionScreen() throws Exception {
        assertFalse(launch(launcher()).isFinishing());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        StartApp.console(app, "{\"min_version_code\": 380}");
        MainActivity main = launch(launcher());
        assertTrue(main.isFinishing());
        List<String> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) started.add(next.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(OldVersionActivity.class.getName()));
        assertEquals(7, Prefs.getFeatureMaxUse(app, "featureLabels"));
    }

    // Intents the app sends to the main screen (call view, notifications, a tel: link) open the right tab and screen
    @Test
    public void j02_launchIntentsRouteToTabsAndScreens() throws Exception {
        DbHelper db = DbHelper.getInstance(app);
        Customer lead = db.addCustomer("manual", "lead", "Lee Park", "");
        Customer customer = db.addCustomer("manual", "customer", "Avi Cohen", "");
        Reminder reminder = new Reminder(customer.getId(), "Send the quote", new Date(System.currentTimeMillis() + 86400000L));
        db.addReminder(reminder);

        Intent manage = route(launcher().putExtra(MainActivity.ACTION_VIEW_CUSTOMER_ID, lead.getId()), R.id.navigationLeads, ManageCustomerActivity.class);
        assertEquals(lead.getId(), manage.getLongExtra("customerId", 0));
        Intent notes = route(launcher().putExtra(MainActivity.ACTION_EDIT_CUSTOMER_ID, customer.getId()), R.id.navigationCustomers,
                EditNotesActivity.class, ManageCustomerActivity.class);
        assertEquals(customer.getId(), notes.getLongExtra("customerId", 0));
        route(launcher().putExtra(MainActivity.ACTION_ADD_REMINDER_CUSTOMER_ID, lead.getId()), R.id.navigationLeads,
                EditReminderActivity.class, ManageCustomerActivity.class);
        manage = route(launcher().putExtra(MainActivity.ACTION_REMINDER_REMINDER_ID, reminder.id), R.id.navigationReminders, ManageCustomerActivity.class);
        assertEquals(customer.getId(), manage.getLongExtra("customerId", 0));
        Intent dialer = route(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+12025550147")).setClass(app, MainActivity.class),
                R.id.navigationMore, FragmentHostActivity.class);
        assertEquals("tel:+12025550147", dialer.getDataString());

        // an id that no longer exists (a deleted customer) opens nothing
        MainActivity main = launch(launcher().putExtra(MainActivity.ACTION_VIEW_CUSTOMER_ID, customer.getId() + 100));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // The drawer's items open their screens (on a screen tall enough to show them all)
    @Test
    @Config(qualifiers = "h1024dp")
    public void j02_drawerItemsOpenTheirScreens() {
        MainActivity main = launch(launcher());
        int[] items = {R.string.title_activity_settings, R.string.menu_upgrade, R.string.menu_export, R.string.menu_about};
        Class<?>[] screens = {SettingsActivity.class, UpgradeToProActivity.class, CsvFileExportActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawerItem(main, app.getString(items[i])).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // The main screen made anew (a rotation) leaves no listener of the signed-in account on the closed one
    @Test
    public void j02_recreatedMainScreenLeavesNoAccountListenerBehind() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        main.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ReflectionHelpers.<List<?>>getField(FirebaseAuth.getInstance(), "mListeners").size());
    }

    // Missed calls show as badges on the Leads and Customers tabs and in a notification that opens the Leads tab
    @Test
    public void j02_missedCallBadgesAndNotification() throws Exception {
        DbHelper db = DbHelper.getInstance(app);
        for (String status : new String[] {"lead", "lead", "customer"}) {
            db.insertEvent(db.addCustomer("call", status, "", "").getId(), DbHelper.EVENT_TYPE_MISSED_CALL, 0, null);
        }
        MainActivity main = launch(launcher());
        WelcomeTest.waitFor(() -> "2".equals(badge(main, tab(R.id.navigationLeads))));
        assertEquals("1", badge(main, tab(R.id.navigationCustomers)));
        assertNull(badge(main, tab(R.id.navigationReminders)));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification missed = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(tab(R.id.navigationLeads), currentTab(launch(shadowOf(missed.contentIntent).getSavedIntent())));
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Launches with the intent and checks the tab, then the screens started over it (latest first); returns the first. */
    private static Intent route(Intent intent, int navigationId, Class<?>... screens) throws InterruptedException {
        MainActivity main = launch(intent);
        assertEquals(tab(navigationId), currentTab(main));
        WelcomeTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent first = shadowOf(main).peekNextStartedActivity();
        for (Class<?> screen : screens) {
            assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        return first;
    }

    private static int tab(int navigationId) {
        return MainViewPagerAdapter.navigationIdToPosition(navigationId);
    }

    private static int currentTab(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem();
    }

    private static ViewGroup bottomTab(MainActivity main, int position) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(0)).getChildAt(position);
    }

    /** The badge shown on a bottom tab, or null when none shows. */
    private static String badge(MainActivity main, int position) {
        ViewGroup tab = bottomTab(main, position);
        View badge = tab.getChildAt(tab.getChildCount() - 1);
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : null;
    }

    public static View drawerItem(MainActivity main, String text) {
        RecyclerView list = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (WelcomeTest.find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        fail("no drawer item " + text);
        return null;
    }
}
