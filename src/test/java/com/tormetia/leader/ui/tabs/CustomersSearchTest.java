package com.tormetia.leader.ui.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DataPhoneNumber;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.db.Reminder;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.utils.FragmentHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomersSearchTest {

    private Context app;
    private DbHelper db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        // a new process: no helper left open by an earlier test
        Field f = DbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) ((DbHelper) f.get(null)).close();
        f.set(null, null);
        db = DbHelper.getInstance(app);
        Prefs.setWelcomeComplete(app, true);
    }

    private Customer customer(String status, String name, String company, String phone) {
        Customer customer = db.addCustomer("manual", status, name, company);
        customer.addData(app, new DataPhoneNumber(app, true, Prefs.getSimCardsDefaultSimSubscriptionId(app), phone, "mobile", null, null));
        return customer;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textName)).getText().toString());
        }
        return names;
    }

    private FragmentHostActivity host;
    private CustomersSearchListFragment search;
    private RecyclerView list;

    /** The search screen as the toolbar's search button opens it. */
    private void openSearch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // the first start asks for the app's permissions: the user taps OK
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.base_search);
        openSearch(shadowOf(main).getNextStartedActivity());
    }

    private void openSearch(Intent intent) {
        host = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        LabelsTest.settle(host);
        search = LabelsTest.fragment(host, CustomersSearchListFragment.class);
        list = search.getView().findViewById(R.id.list);
    }

    private void type(String text) {
        SearchView searchView = (SearchView) shadowOf(host).getOptionsMenu().findItem(R.id.search_customers).getActionView();
        searchView.setQuery(text, false);
        LabelsTest.settle(host);
    }

    /** Taps the label's chip in the bar above the list. */
    private void tapLabel(String name) {
        ViewGroup chips = (ViewGroup) ((HorizontalScrollView) search.getView().findViewById(R.id.layoutLabelsScrollView)).getChildAt(0);
        for (int i = 1; i < chips.getChildCount(); i++) {
            ViewGroup chip = (ViewGroup) chips.getChildAt(i);
            if (name.contentEquals(((TextView) ((ViewGroup) chip.getChildAt(0)).getChildAt(0)).getText())) {
                chip.performClick();
                LabelsTest.settle(host);
                return;
            }
        }
        throw new AssertionError("no chip " + name);
    }

    // J08: typed text finds customers and leads by name, company or phone; a label chip narrows them
    @Test
    public void j08_searchByTextAndByLabel() {
        Customer dana = customer("customer", "Dana Levi", "Acme", "212-555-0101");
        customer("lead", "Avi", "", "212-555-0102");
        customer("customer", "Ron", "Acme", "646-555-0103");
        dana.setLabels(app, Arrays.asList(Label.getLabels(app).get(0)));
        openSearch();
        assertEquals(3, search.getItemsCount());

        type("acm");
        assertEquals(Arrays.asList("Ron (Acme)", "Dana Levi (Acme)"), names(list));
        type("5550102");
        assertEquals(Arrays.asList("Avi"), names(list));
        type("");
        tapLabel("VIP");
        assertEquals(Arrays.asList("Dana Levi (Acme)"), names(list));
    }

    // several chips must all match; notes, reminder titles and hidden leads are searched too
    @Test
    public void searchNeedsEveryLabelAndLooksInNotesRemindersAndHiddenLeads() {
        Customer dana = customer("customer", "Dana", "", "212-555-0101");
        Customer avi = customer("hidden", "Avi", "", "212-555-0102");
        dana.setNotesHtml(app, "Wants blue tiles");
        db.addReminder(new Reminder(avi.getId(), "Send blue samples", new Date()));
        List<Label> labels = Label.getLabels(app);
        dana.setLabels(app, Arrays.asList(labels.get(0), labels.get(1)));
        avi.setLabels(app, Arrays.asList(labels.get(0)));
        openSearch();

        type("blue");
        assertEquals(2, search.getItemsCount());
        type("");
        tapLabel("VIP");
        assertEquals(2, search.getItemsCount());
        tapLabel("Urgent");
        assertEquals(Arrays.asList("Dana"), names(list));
        tapLabel("VIP");
        tapLabel("Urgent");
        assertEquals(2, search.getItemsCount());
    }

    // pick mode, as the business card's "send to a customer" opens it: a tap returns the customer
    @Test
    public void pickModeReturnsTheTappedCustomer() {
        customer("customer", "Dana", "", "212-555-0101");
        Customer avi = customer("lead", "Avi", "", "212-555-0102");
        openSearch(FragmentHostActivity.getStartIntent(app, CustomersSearchListFragment.class)
                .putExtra(CustomersSearchListFragment.EXTRA_SELECT_CUSTOMER, true));
        type("Avi");
        list.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals(avi.getId(), shadowOf(host).getResultIntent().getLongExtra(CustomersSearchListFragment.EXTRA_CUSTOMER_ID, 0));
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }
}
