/*
 * Robolectric tests of reminders, plus helpers that the other UI tests share. startApp resets the
 * database singleton, installs providers and marks onboarding done. It must run before any
 * activity is built, so the database and preferences match. clickText, next, waitUntil and
 * addContact act through views the way a user does. Alarms are watched through ShadowAlarmManager:
 * reminderAlarm finds the pending intent whose action is ACTION_REMINDER, and fireReminderAlarm
 * fires it and expects exactly one notification. The two tests follow a reminder from the
 * reminders tab to its notification, and a customer's reminder through notify, edit, complete and
 * delete.
 */
package com.tormetia.leader.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.tabs.RemindersListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private Context app;
    /**
     * The shadow of the system alarm service, set in setUp and read by the two alarm helpers.
     */
    private ShadowAlarmManager alarms;

    /** A fresh app, onboarding done. The database helper is a process-wide singleton: a new app gets a new one. */
    public static Context startApp() throws Exception {
        // The field is named by a string, so renaming it in DbHelper breaks this only at run time.
        // With it cleared, the next getInstance call builds a new helper.
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        StartApp.installProviders();
        // Marks onboarding done, so launching MainActivity opens the tabs directly. WelcomeTest
        // depends on the opposite case.
        Prefs.setWelcomeComplete(RuntimeEnvironment.getApplication(), true);
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void setUp() throws Exception {
        app = startApp();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Taps the shown view under root whose text is text. */
    public static boolean clickText(View root, String text) {
        // Matches only a shown TextView (buttons included) whose text equals text exactly, case
        // included. The result of performClick is returned, so a match that no listener handles
        // lets the search go on.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return root.performClick();
        }
        // The walk is depth-first in child order, and the first handled match ends it.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Idles the main looper until done, while background work (loaders, AsyncTasks) runs. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, without failing. A caller that
        // needs the condition must assert it afterwards, as the first test does with the row
        // count.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Adds a customer or a lead as the user does, in EditContactActivity; returns its id. */
    public static long addContact(Context app, boolean asLead, String name, String email, String... phones) {
        EditContactActivity edit = Robolectric.buildActivity(EditContactActivity.class,
                new Intent(app, EditContactActivity.class).putExtra(EditContactActivity.FIELD_AS_LEAD, asLead)).setup().get();
        View root = edit.getWindow().getDecorView();
        ((EditText) edit.findViewById(R.id.editTextName)).setText(name);
        // Each Add phone tap adds a row at index i, which is filled right away. Rows therefore
        // line up with the order of phones.
        for (int i = 0; i < phones.length; i++) {
            clickText(root, app.getString(R.string.edit_contact_add_phone));
            ((EditText) ((ViewGroup) edit.findViewById(R.id.layoutPhoneNumbers)).getChildAt(i).findViewById(R.id.editTextData)).setText(phones[i]);
        }
        if (email != null) {
            // Only one email is supported, always in the first email row.
            clickText(root, app.getString(R.string.edit_contact_add_email));
            ((EditText) ((ViewGroup) edit.findViewById(R.id.layoutEmails)).getChildAt(0).findViewById(R.id.editTextData)).setText(email);
        }
        // OK saves the contact. The id is then read back from the customers table by name.
        clickText(root, app.getString(android.R.string.ok));
        // With duplicate names, whichever matching row the cursor returns first is used. With no
        // match, moveToFirst fails and getLong throws.
        Cursor c = DbHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT _id FROM customers WHERE name = ?", new String[]{name});
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the reminder action, or null. The
     * null case is how a test checks that no reminder alarm is pending.
     */
    private ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("ACTION_REMINDER".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    private Notification fireReminderAlarm() {
        alarms.fireAlarm(reminderAlarm());
        // Idling lets the broadcast fired by the alarm post its notification before the list is
        // read.
        ShadowLooper.idleMainLooper();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification must be showing, so each test may fire a reminder only once.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /** Starts, as the system would, the activity that from started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent from the queue, and the built activity gets
        // its own copy of it. If from started nothing, this fails on null.
        return Robolectric.buildActivity(type, new Intent(shadowOf(from).getNextStartedActivity())).setup().get();
    }

    // J10: a reminder added from the reminders tab, dated tomorrow, is listed and notifies at its time
    @Test
    public void j10_reminderFromTabNotifiesAtItsTime() throws Exception {
        // The extra asks MainActivity to open on the reminders tab.
        Intent launch = new Intent(app, MainActivity.class).putExtra(MainActivity.ACTION_NAVIGATE, R.id.navigationReminders);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        View tab = null;
        // The tab's view is found by fragment type, since its position in the fragment list is not
        // assumed.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof RemindersListFragment) tab = f.getView();
        }
        tab.findViewById(R.id.floatingActionButtonWithText).performClick();
        EditReminderActivity edit = next(main.get(), EditReminderActivity.class);
        // Opened from the tab with no customer, the customer row is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.layoutCustomer).getVisibility());
        ((EditText) edit.findViewById(R.id.editTextTitle)).setText("Call the supplier");
        edit.findViewById(R.id.textViewDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Calendar.DATE is the day of the month, so the picker is set to tomorrow's year, month
        // and day.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        clickText(edit.getWindow().getDecorView(), app.getString(android.R.string.ok));
        assertTrue(edit.isFinishing());

        // A stop and restart cycle reloads the tab's list so the new reminder appears.
        main.pause().stop().restart().start().resume();
        RecyclerView rows = tab.findViewById(R.id.list);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(1, rows.getAdapter().getItemCount());

        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(reminderAlarm().triggerAtTime);
        // Only the day of the year is compared, so the alarm's time of day does not matter.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals("Call the supplier", fireReminderAlarm().extras.getString(Notification.EXTRA_TITLE));
    }

    // J10 from a customer's card: added, notified with the customer's name, edited (Back asks to save), completed, deleted
    @Test
    public void j10_customerReminderEditedCompletedAndDeleted() {
        long id = addContact(app, false, "Dana Levi", null, "0521234567");
        ActivityController<ManageCustomerActivity> card = Robolectric.buildActivity(ManageCustomerActivity.class,
                new Intent(app, ManageCustomerActivity.class).putExtra(ManageCustomerActivity.FIELD_CUSTOMER_ID, id)).setup();
        // The section that handles clicks is the grandparent of the "no reminder" label. The same
        // view is reused after the card refreshes.
        View reminderSection = (View) card.get().findViewById(R.id.textViewNoReminder).getParent().getParent();
        reminderSection.performClick();
        EditReminderActivity edit = next(card.get(), EditReminderActivity.class);
        assertEquals("Dana Levi", ((TextView) edit.findViewById(R.id.textViewCustomer)).getText().toString());
        ((EditText) edit.findViewById(R.id.editTextTitle)).setText("Send the offer");
        clickText(edit.getWindow().getDecorView(), app.getString(android.R.string.ok));
        // The notification's text is the customer's name, while its title is the reminder title.
        assertEquals("Dana Levi", fireReminderAlarm().extras.getString(Notification.EXTRA_TEXT));

        card.pause().stop().restart().start().resume();
        // With a reminder now present, the same section opens the reminders list instead of the
        // editor.
        reminderSection.performClick();
        ActivityController<RemindersActivity> list = Robolectric.buildActivity(RemindersActivity.class, shadowOf(card.get()).getNextStartedActivity()).setup();
        ListView listView = list.get().findViewById(R.id.listView);
        // A null view is enough because only the position, 0, is used to open that reminder.
        listView.performItemClick(null, 0, 0);
        edit = next(list.get(), EditReminderActivity.class);
        ((EditText) edit.findViewById(R.id.editTextTitle)).setText("Send the new offer");
        // Back with an unsaved title shows a dialog. Choosing the Save changes button saves and
        // finishes.
        edit.onBackPressed();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.save_changes_action));
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
        assertEquals("Send the new offer", DbHelper.getInstance(app).getReminders(id).get(0).title);

        list.pause().stop().restart().start().resume();
        // getView builds a fresh row for position 0, so its check box can be tapped without a
        // layout pass.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.checkBoxLayout).performClick();
        assertTrue(DbHelper.getInstance(app).getReminders(id).get(0).completed);
        // Completing the reminder also cancels its alarm, so no reminder alarm is left.
        assertNull(reminderAlarm());

        listView.performItemClick(null, 0, 0);
        edit = next(list.get(), EditReminderActivity.class);
        clickText(edit.getWindow().getDecorView(), app.getString(R.string.action_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
        assertTrue(DbHelper.getInstance(app).getReminders(id).isEmpty());
    }
}
