/*
 * Robolectric test of sharing chosen customers as a file and opening that file in an emptied app.
 * It starts FileExportActivity with two contact ids and emails unticked, shares, and then deletes
 * all data. It then starts MainActivity with the shared intent aimed at the activity the package
 * manager resolves for it. The test waits for both contacts to come back and checks the page
 * shown.
 */
package com.tormetia.leader.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.ui.FileExportActivity;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.ui.MainViewPagerAdapter;
import com.tormetia.leader.ui.RemindersTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.tormetia.leader.ui.CsvFileImport.CsvFileImportTest.customers;
import static com.tormetia.leader.ui.RemindersTest.addContact;
import static com.tormetia.leader.ui.RemindersTest.clickText;
import static com.tormetia.leader.ui.RemindersTest.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileShareTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RemindersTest.startApp();
    }

    // J19: customers shared as a file (emails left out), and the file opened with the app on a fresh install
    @Test
    public void j19_sharedCustomersImportIntoAFreshApp() throws Exception {
        long ann = addContact(app, false, "Ann Cohen", "ann@example.com", "052-111-1111", "03-222-2222");
        // The ids returned by addContact go into the paramCustomerIds long array, which picks who
        // is exported.
        long carl = addContact(app, true, "Carl Lead", "carl@example.com", "055-444-4444");
        // as ManageCustomerActivity.shareCustomers starts it
        FileExportActivity screen = Robolectric.buildActivity(FileExportActivity.class,
                new Intent(app, FileExportActivity.class).putExtra("paramCustomerIds", new long[] {ann, carl})).setup().get();
        ((CheckBox) screen.findViewById(R.id.checkBoxEmails)).setChecked(false);
        clickText(screen.getWindow().getDecorView(), app.getString(R.string.file_export_share));
        waitUntil(screen::isFinishing);
        // The chooser started by the share wraps the file intent as EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);

        DbHelper.getInstance(app).deleteAllData();
        // the system hands the file to the activity the manifest routes its type to
        Intent received = new Intent(share).setClassName(app, app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, received).setup().get();
        // waitUntil polls until both contacts exist again, so the comparison runs after the
        // import.
        waitUntil(() -> customers(app).size() == 2);
        // The expected rows hold names, statuses and phones but no email address, matching the
        // unticked box.
        assertEquals(Arrays.asList("Ann Cohen customer 052-111-1111 03-222-2222", "Carl Lead lead 055-444-4444"), customers(app));
        // The pager must end on the customers tab.
        assertEquals(MainViewPagerAdapter.navigationIdToPosition(R.id.navigationCustomers),
                ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
