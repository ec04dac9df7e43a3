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

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Reminder;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        // A new process: the database helper is a static that outlives the application Robolectric makes per test
        Field instance = DbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Prefs.setWelcomeComplete(app, true);
    }

    // J02: the main screen shows its toolbar and the five tabs in the pager, Customers first on a first run; a tab
    // the user taps in the bottom bar is where the next launch opens
    @Test
    public void j02_mainScreenShowsFiveTabs() {
        MainActivity activity = launch(launcher());

        assertNotNull(activity.findViewById(R.id.toolbar));
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(tab(R.id.navigationCustomers), pager.getCurrentItem());

        bottomTab(activity, tab(R.id.navigationLabels)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(tab(R.id.navigationLabels), pager.getCurrentItem());
        activity = launch(launcher());
        assertEquals(tab(R.id.navigationLabels), ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    // Intents the app sends to the main screen (call view, notifications, a tel: link) open the right tab and screen
    @Test
    public void j02_launchIntentsRouteToTabsAndScreens() throws Exception {
        DbHelper db = DbHelper.getInstance(app);
        Customer lead = db.addCustomer("manual", "lead", "Lee Park", "");
        Customer customer = db.addCustomer("manual", "customer", "Avi Cohen", "");

        MainActivity main = launch(launcher().putExtra(MainActivity.ACTION_VIEW_CUSTOMER_ID, lead.getId()));
        assertEquals(tab(R.id.navigationLeads), currentTab(main));
        Intent manage = waitForStarted(main, ManageCustomerActivity.class);
        assertEquals(lead.getId(), manage.getLongExtra("customerId", 0));

        main = launch(launcher().putExtra(MainActivity.ACTION_EDIT_CUSTOMER_ID, customer.getId()));
        assertEquals(tab(R.id.navigationCustomers), currentTab(main));
        Intent notes = waitForStarted(main, EditNotesActivity.class);
        assertEquals(customer.getId(), notes.getLongExtra("customerId", 0));
        assertEquals(ManageCustomerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main = launch(launcher().putExtra(MainActivity.ACTION_ADD_REMINDER_CUSTOMER_ID, lead.getId()));
        assertEquals(tab(R.id.navigationLeads), currentTab(main));
        assertEquals(lead.getId(), waitForStarted(main, EditReminderActivity.class).getLongExtra("customerId", 0));
        assertEquals(ManageCustomerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Reminder reminder = new Reminder(customer.getId(), "Send the quote", new Date(System.currentTimeMillis() + 86400000L));
        db.addReminder(reminder);
        main = launch(launcher().putExtra(MainActivity.ACTION_REMINDER_REMINDER_ID, reminder.id));
        assertEquals(tab(R.id.navigationReminders), currentTab(main));
        assertEquals(customer.getId(), waitForStarted(main, ManageCustomerActivity.class).getLongExtra("customerId", 0));
        main = launch(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+12025550147")).setClass(app, MainActivity.class));
        assertEquals(tab(R.id.navigationMore), currentTab(main));
        assertEquals("tel:+12025550147", shadowOf(main).getNextStartedActivity().getDataString());

        // an id that no longer exists (a deleted customer) opens nothing
        main = launch(launcher().putExtra(MainActivity.ACTION_VIEW_CUSTOMER_ID, customer.getId() + 100));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // The drawer's items open their screens (on a screen tall enough to show them all)
    @Test
    @Config(qualifiers = "h1024dp")
    public void j02_drawerItemsOpenTheirScreens() {
        MainActivity main = launch(launcher());
        Object[][] items = {
                {R.string.title_activity_settings, SettingsActivity.class},
                {R.string.menu_upgrade, UpgradeToProActivity.class},
                {R.string.menu_export, CsvFileExportActivity.class},
                {R.string.menu_about, AboutActivity.class},
        };
        for (Object[] item : items) {
            drawerItem(main, app.getString((Integer) item[0])).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        drawerItem(main, app.getString(R.string.menu_import_customers_leads)).performClick();
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals(ContactsPickerActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    // Missed calls show as badges on the Leads and Customers tabs and in a notification that opens the Leads tab
    @Test
    public void j02_missedCallBadgesAndNotification() throws Exception {
        DbHelper db = DbHelper.getInstance(app);
        for (String name : new String[] {"Lee Park", "Noa Ben"}) {
            db.insertEvent(db.addCustomer("call", "lead", name, "").getId(), DbHelper.EVENT_TYPE_MISSED_CALL, 0, null);
        }
        db.insertEvent(db.addCustomer("call", "customer", "Avi Cohen", "").getId(), DbHelper.EVENT_TYPE_MISSED_CALL, 0, null);
        MainActivity main = launch(launcher());
        waitFor(() -> "2".equals(badge(main, tab(R.id.navigationLeads))));
        assertEquals("1", badge(main, tab(R.id.navigationCustomers)));
        assertNull(badge(main, tab(R.id.navigationReminders)));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification missed = shadowOf(notifications).getAllNotifications().get(0);
        MainActivity opened = launch(shadowOf(missed.contentIntent).getSavedIntent());
        assertEquals(tab(R.id.navigationLeads), currentTab(opened));
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static int tab(int navigationId) {
        return MainViewPagerAdapter.navigationIdToPosition(navigationId);
    }

    private static int currentTab(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem();
    }

    private static ViewGroup bottomTab(MainActivity main, int position) {
        ViewGroup bar = main.findViewById(R.id.navigation);
        return (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(position);
    }

    /** The badge shown on a bottom tab, or null when none shows. */
    private static String badge(MainActivity main, int position) {
        ViewGroup tab = bottomTab(main, position);
        View badge = tab.getChildAt(tab.getChildCount() - 1);
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : null;
    }

    private static View drawerItem(MainActivity main, String text) {
        RecyclerView list = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        fail("no drawer item " + text);
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static Intent waitForStarted(MainActivity main, Class<?> type) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        fail("timed out");
    }
}
