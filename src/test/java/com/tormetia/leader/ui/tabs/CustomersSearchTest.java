/*
 * Exercises the customers search screen, which opens from the customers tab's search menu item,
 * against customers seeded straight into the database. The type helper sets the toolbar
 * SearchView's query and chip taps a label in the labels bar; both then return the listed names
 * through names, which first waits for the screen's loaders to finish through LabelsTest.settle.
 * The first test also opens the screen in pick mode and checks the result it returns. The second
 * binds one view holder twice to check that a row rebound to a customer with no events shows no
 * date.
 */
package com.tormetia.leader.ui.tabs;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DataPhoneNumber;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.utils.FragmentHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomersSearchTest {

    private Context app;
    /**
     * Replaced when the pick-mode screen is opened, so the helpers always read the latest search
     * screen.
     */
    private FragmentHostActivity host;

    @Before
    public void setUp() throws Exception {
        app = LabelsTest.newProcess();
    }

    /**
     * Adds the person through DbHelper with the given status and company, then attaches one mobile
     * number on the default SIM subscription.
     */
    private Customer customer(String status, String name, String company, String phone) {
        Customer customer = DbHelper.getInstance(app).addCustomer("manual", status, name, company);
        customer.addData(app, new DataPhoneNumber(app, true, Prefs.getSimCardsDefaultSimSubscriptionId(app), phone, "mobile", null, null));
        return customer;
    }

    /** Types in the search box; the names listed. */
    private List<String> type(String text) {
        ((SearchView) shadowOf(host).getOptionsMenu().findItem(R.id.search_customers).getActionView()).setQuery(text, false);
        // Passing false sets the query without submitting it; the listed names are read after
        // loading settles.
        return names();
    }

    /** Taps the chip of the label at this place in the labels bar; the names listed. */
    private List<String> chip(int label) {
        ((ViewGroup) ((ViewGroup) host.findViewById(R.id.layoutLabelsScrollView)).getChildAt(0)).getChildAt(1 + label).performClick();
        // The chips start at child 1 of the bar's inner group, so label 0 is the child at index 1.
        return names();
    }

    private List<String> names() {
        // Waits until the activity's loaders and its fragments' loaders have stopped, so the rows
        // reflect the new filter.
        LabelsTest.settle(host);
        RecyclerView list = host.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textName)).getText().toString());
        }
        return names;
    }

    // J08: the toolbar's search finds customers, leads and hidden leads by name, company, phone or notes, narrows
    // them by labels (all chips must match); in pick mode a tap returns the customer
    @Test
    public void j08_searchByTextAndLabelsThenPickACustomer() {
        Customer dana = customer("customer", "Dana Levi", "Acme", "212-555-0101");
        Customer avi = customer("lead", "Avi", "", "212-555-0102");
        // A hidden lead, which the search must still list.
        customer("hidden", "Ron", "Acme", "646-555-0103");
        List<Label> labels = Label.getLabels(app);
        // Dana gets the first two labels and Avi only the first, so one chip matches both and two
        // chips match only Dana.
        dana.setLabels(app, labels.subList(0, 2));
        avi.setLabels(app, labels.subList(0, 1));
        dana.setNotesHtml(app, "Wants blue tiles");
        MainActivity main = LabelsTest.startOnTab(R.id.navigationCustomers).get();
        shadowOf(main).clickMenuItem(R.id.base_search);
        host = LabelsTest.next(main, FragmentHostActivity.class);
        // All three show, the hidden lead included.
        assertEquals(3, names().size());
        // Lowercase "acm" matches the company Acme; rows with a company show it in parentheses.
        assertEquals(Arrays.asList("Ron (Acme)", "Dana Levi (Acme)"), type("acm"));
        // Digits typed without separators still match the stored "212-555-0102".
        assertEquals(Arrays.asList("Avi"), type("5550102"));
        // Matches the text of Dana's notes.
        assertEquals(Arrays.asList("Dana Levi (Acme)"), type("blue"));
        assertEquals(Arrays.asList(), type("zzz"));
        // Clears the text so that only the chips filter what follows.
        type("");
        assertEquals(Arrays.asList("Avi", "Dana Levi (Acme)"), chip(0));
        // The second chip narrows the list further, so every selected label must be present.
        assertEquals(Arrays.asList("Dana Levi (Acme)"), chip(1));

        host.startActivity(FragmentHostActivity.getStartIntent(app, CustomersSearchListFragment.class)
                .putExtra(CustomersSearchListFragment.EXTRA_SELECT_CUSTOMER, true));
        host = LabelsTest.next(host, FragmentHostActivity.class);
        type("Avi");
        ((RecyclerView) host.findViewById(R.id.list)).getChildAt(0).performClick();
        // In pick mode the tap finishes with RESULT_OK and the chosen customer's id; 0 is the
        // default if the extra were missing.
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals(avi.getId(), shadowOf(host).getResultIntent().getLongExtra(CustomersSearchListFragment.EXTRA_CUSTOMER_ID, 0));
    }

    // A row reused for a customer with no events (one kept from an old version of the app) shows no event date
    @Test
    public void j08_reusedRowOfCustomerWithoutEventsShowsNoEventDate() {
        customer("customer", "Dana Levi", "", "212-555-0101");
        // Raw SQL sets only the name and status, so Avi has no events or phone number.
        DbHelper.getInstance(app).getWritableDatabase().execSQL("INSERT INTO customers (name, status) VALUES ('Avi', 'customer')");
        MainActivity main = LabelsTest.startOnTab(R.id.navigationCustomers).get();
        shadowOf(main).clickMenuItem(R.id.base_search);
        host = LabelsTest.next(main, FragmentHostActivity.class);
        List<String> names = names();
        RecyclerView list = host.findViewById(R.id.list);
        BaseCustomersListAdapter adapter = (BaseCustomersListAdapter) list.getAdapter();
        // A single holder is bound first to Dana and then reused for Avi, so a date left over from
        // the first bind would show up in the assertion below.
        BaseCustomersListAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, names.indexOf("Dana Levi"));
        adapter.onBindViewHolder(row, names.indexOf("Avi"));
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.textDate)).getText().toString());
    }
}
