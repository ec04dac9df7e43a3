/*
 * Checks the companies entry of the tab that navigationMore opens, starting from a fresh database
 * helper built by LabelsTest.newProcess. A hidden lead with a company must leave the entry hidden.
 * Once a customer and a lead share a company and another customer has none, the main activity is
 * paused and resumed before the entry is tapped. The test then opens the companies list and reads
 * its rows and title, and opens each company's customers from that list.
 */
package com.tormetia.leader.ui.tabs;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.utils.FragmentHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CompaniesTest {

    /**
     * Obtained fresh in setUp, after newProcess has closed and cleared any helper left by an
     * earlier test.
     */
    private DbHelper db;

    @Before
    public void setUp() throws Exception {
        db = DbHelper.getInstance(LabelsTest.newProcess());
    }

    /**
     * Joins each attached row's name view and count view with a space, giving for example "Acme 2
     * customers"; only children the RecyclerView currently holds are read.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.textView)).getText() + " " + ((TextView) row.findViewById(R.id.textView14)).getText());
        }
        return rows;
    }

    // J09: the business tab shows companies once a customer or lead has one (hidden leads are left out); each opens
    // its customers, and the customers without a company are listed too
    @Test
    public void j09_companiesAndTheirCustomers() {
        // Only a hidden lead has a company here, so the entry asserted below must stay GONE.
        db.addCustomer("manual", "hidden", "Ron", "Globex");
        ActivityController<MainActivity> controller = LabelsTest.startOnTab(R.id.navigationMore);
        MainActivity main = controller.get();
        assertEquals(View.GONE, main.findViewById(R.id.layoutCompanies).getVisibility());

        db.addCustomer("manual", "customer", "Dana", "Acme");
        db.addCustomer("manual", "lead", "Avi", "Acme");
        db.addCustomer("manual", "customer", "Eli", "");
        // Pauses and resumes the activity before the entry is tapped.
        controller.pause().resume();
        main.findViewById(R.id.layoutCompanies).performClick();
        FragmentHostActivity companies = LabelsTest.next(main, FragmentHostActivity.class);
        RecyclerView list = companies.findViewById(R.id.list);
        // Eli alone fills "No company" and Dana plus Avi make "Acme 2 customers", yet the title
        // counts 1 because the no-company row is left out of it.
        assertEquals(Arrays.asList("No company 1 customers", "Acme 2 customers"), rows(list));
        assertEquals("Companies (1)", companies.getSupportActionBar().getTitle());

        // Row 1 is Acme in the order asserted above, so its screen lists Dana and Avi.
        list.getChildAt(1).performClick();
        FragmentHostActivity acme = LabelsTest.next(companies, FragmentHostActivity.class);
        assertEquals(2, LabelsTest.fragment(acme, CustomersOfCompanyListFragment.class).getItemsCount());
        assertEquals("Acme (2)", acme.getSupportActionBar().getTitle());
        // The list still belongs to the companies screen, so this tap starts the next activity
        // from that screen.
        list.getChildAt(0).performClick();
        assertEquals("No company (1)", LabelsTest.next(companies, FragmentHostActivity.class).getSupportActionBar().getTitle());
    }
}
