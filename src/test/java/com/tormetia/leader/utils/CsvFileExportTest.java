/*
 * Robolectric tests of the CSV export screen, run on an app started through RemindersTest with
 * contacts added. The round trip records the customers list, exports it after marking the pro
 * product bought, and clears the database. It then hands the shared file to the activity the
 * package manager resolves for it, imports it with a fixed column mapping and compares the lists.
 * The second test checks that the free plan goes to the upgrade screen, and that an export
 * covering no one starts nothing.
 */
package com.tormetia.leader.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.CsvFileExportActivity;
import com.tormetia.leader.ui.CsvFileImport.CsvFileImportActivity;
import com.tormetia.leader.ui.CsvFileImport.CsvFileImportAsyncTask.Field;
import com.tormetia.leader.ui.RemindersTest;
import com.tormetia.leader.ui.UpgradeToProActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.tormetia.leader.ui.CsvFileImport.CsvFileImportTest.customers;
import static com.tormetia.leader.ui.CsvFileImport.CsvFileImportTest.importColumns;
import static com.tormetia.leader.ui.RemindersTest.addContact;
import static com.tormetia.leader.ui.RemindersTest.clickText;
import static com.tormetia.leader.ui.RemindersTest.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CsvFileExportTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RemindersTest.startApp();
    }

    /** Opens the export screen, ticks the statuses given, taps Export; returns the screen when it has closed. */
    private CsvFileExportActivity export(boolean customers, boolean leads, boolean hiddenLeads) throws Exception {
        // Each call builds a new screen, and every check box is then set explicitly, so earlier
        // runs do not matter.
        CsvFileExportActivity screen = Robolectric.buildActivity(CsvFileExportActivity.class, new Intent(app, CsvFileExportActivity.class)).setup().get();
        ((CheckBox) screen.findViewById(R.id.checkBoxCustomers)).setChecked(customers);
        ((CheckBox) screen.findViewById(R.id.checkBoxLeads)).setChecked(leads);
        ((CheckBox) screen.findViewById(R.id.checkBoxHiddenLeads)).setChecked(hiddenLeads);
        clickText(screen.getWindow().getDecorView(), app.getString(R.string.menu_export));
        // waitUntil waits for the screen to finish after the tap; the assert then fails the test
        // if it did not.
        waitUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        return screen;
    }

    // J18: two customers and a lead exported to CSV and shared; the file imports back through the CSV import
    @Test
    public void j18_exportOfTwoCustomersAndALeadImportsBack() throws Exception {
        addContact(app, false, "Ann Cohen", "ann@example.com", "052-111-1111", "03-222-2222");
        addContact(app, false, "Ben Levi", "ben@example.com", "054-333-3333");
        addContact(app, true, "Carl Lead", "carl@example.com", "055-444-4444");
        // The expected list is captured before the export and compared after the re-import.
        List<String> exported = customers(app);
        // A purchase dated now lets the screen export instead of opening the upgrade screen, as
        // the free-plan test shows.
        Prefs.setPurchased(app, Prefs.getProInAppProductID(app), System.currentTimeMillis());
        Intent share = shadowOf(export(true, true, false)).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);

        DbHelper.getInstance(app).deleteAllData();
        // the user picks the app in the chooser: the system starts the activity the manifest routes a CSV file to
        Intent received = new Intent(share).setClassName(app, app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        CsvFileImportActivity importer = Robolectric.buildActivity(CsvFileImportActivity.class, received).setup().get();
        // There are twelve mappings, one per CSV column in order; PhoneMobile appears twice, so
        // two columns are read as mobile numbers. The import is expected to report 3 contacts.
        Field[] columns = {Field.Name, Field.Company, Field.PhoneMobile, Field.PhoneMobile, Field.PhoneHome, Field.PhoneWork,
                Field.PhoneFax, Field.EmailHome, Field.EmailWork, Field.Address, Field.Labels, Field.Notes};
        assertEquals(3, importColumns(importer, columns, true, false));
        assertEquals(exported, customers(app));
    }

    // The free plan gets the upgrade screen; statuses with nobody in them share nothing
    @Test
    public void j18_freePlanIsOfferedTheUpgradeAndNobodyToExportSharesNothing() throws Exception {
        addContact(app, false, "Ann Cohen", "ann@example.com", "052-111-1111");
        CsvFileExportActivity free = Robolectric.buildActivity(CsvFileExportActivity.class, new Intent(app, CsvFileExportActivity.class)).setup().get();
        // Without a purchase, setup alone starts the upgrade screen and finishes the export
        // screen.
        assertEquals(UpgradeToProActivity.class.getName(), shadowOf(free).getNextStartedActivity().getComponent().getClassName());
        assertTrue(free.isFinishing());

        Prefs.setPurchased(app, Prefs.getProInAppProductID(app), System.currentTimeMillis());
        // Only leads and hidden leads are ticked, and the one contact was added with the flag
        // false, like the customers in the first test. So no share activity starts.
        assertNull(shadowOf(export(false, true, true)).getNextStartedActivity());
    }
}
