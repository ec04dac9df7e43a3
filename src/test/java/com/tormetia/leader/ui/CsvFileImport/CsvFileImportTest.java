/*
 * Robolectric tests of the CSV import: a file is picked in the system chooser or opened by
 * ACTION_VIEW, each column is matched to a field through a dialog, and rows are stored as
 * customers or leads, optionally with labels. importColumns walks the screens from the column list
 * to the final summary dialog and returns the count the activity reports. customers() reads the
 * database back as one text line per customer. Both are public static so other tests can reuse
 * them. The static pickedLabel carries the label chosen in importColumns over to the test's
 * expected strings, and the tests also cover a saved mapping, merges, malformed and short files,
 * and rotation.
 */
package com.tormetia.leader.ui.CsvFileImport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.Data;
import com.tormetia.leader.db.DataEmail;
import com.tormetia.leader.db.DataPhoneNumber;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.EditCustomerLabelsActivity;
import com.tormetia.leader.ui.EditCustomerLabelsAdapter;
import com.tormetia.leader.ui.RemindersTest;
import com.tormetia.leader.ui.CsvFileImport.CsvFileImportAsyncTask.Field;
import com.tormetia.leader.ui.tabs.LabelsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.tormetia.leader.ui.RemindersTest.clickText;
import static com.tormetia.leader.ui.RemindersTest.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CsvFileImportTest {

    /**
     * The header starts with U+FEFF, a byte order mark, before six column titles.
     */
    private static final String HEADER = "\uFEFFFull name,Mobile,Work,E-mail,Tags,Remarks\n";
    /**
     * One field per HEADER column, in the same order; importColumns clicks them by index.
     */
    private static final Field[] MAPPING = {Field.Name, Field.PhoneMobile, Field.PhoneWork, Field.EmailHome, Field.Labels, Field.Notes};

    private Context app;
    private CsvFileImportActivity activity;
    /**
     * Set only when importColumns picks a label; expected strings use it to name that label.
     */
    private static String pickedLabel;

    @Before
    public void setUp() throws Exception {
        app = RemindersTest.startApp();
    }

    /** Runs the import as MainActivity starts it, on a file the user picks in the system's chooser. */
    private int importFile(String csv, Field[] mapping, boolean asCustomers, boolean pickLabel) throws Exception {
        activity = Robolectric.buildActivity(CsvFileImportActivity.class, new Intent(app, CsvFileImportActivity.class)).setup().get();
        // setup() starts the chooser for a result; the pick is answered below.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The document id comes from the CSV text's hash, so different contents get different URIs
        // and suppliers.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/" + csv.hashCode());
        // The supplier makes a new stream each time, so the file can be read more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return importColumns(activity, mapping, asCustomers, pickLabel);
    }

    /**
     * From the column screen on: matches each column to mapping's field (null: as they are), imports as customers or
     * leads, with the picker's first label when pickLabel. Returns the number reported, or -1 when the file is refused.
     */
    public static int importColumns(CsvFileImportActivity activity, Field[] mapping, boolean asCustomers, boolean pickLabel) throws Exception {
        // Lets the file read and the column list finish on the main looper.
        ShadowLooper.idleMainLooper();
        RecyclerView columns = activity.findViewById(R.id.recyclerView);
        // No columns means the file was refused; the bad-file dialog is left open for the caller.
        if (columns.getAdapter().getItemCount() == 0) return -1;
        // Measures and lays out a tall 1000x20000 area so the RecyclerView makes a child for every
        // column; without a layout getChildAt returns nothing.
        columns.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        columns.layout(0, 0, 1000, 20000);
        // A null mapping clicks no column, keeping whatever matching the screen starts with.
        for (int i = 0; mapping != null && i < mapping.length; i++) {
            columns.getChildAt(i).performClick();
            AlertDialog fields = ShadowAlertDialog.getLatestAlertDialog();
            // Finds the field's display name among the dialog items and clicks it by that index.
            shadowOf(fields).clickOnItem(Arrays.asList(shadowOf(fields).getItems()).indexOf(CsvFileImportAsyncTask.fieldName(activity, mapping[i])));
        }
        // Confirms the column matching and moves on to the import target.
        activity.findViewById(R.id.buttonOk).performClick();
        ShadowLooper.idleMainLooper();

        clickText(activity.getWindow().getDecorView(), activity.getString(asCustomers ? R.string.import_to_customers : R.string.import_to_leads));
        // A tap on the labels area, made of a down event and an up event 50 ms later at (10, 10),
        // opens the label picker for a result.
        if (pickLabel) {
            View labels = activity.findViewById(R.id.scrollLabels);
            long now = SystemClock.uptimeMillis();
            labels.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            labels.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            EditCustomerLabelsActivity picker = Robolectric.buildActivity(EditCustomerLabelsActivity.class, request.intent).setup().get();
            ListView labelRows = picker.findViewById(R.id.listView);
            // The first label's name is recorded before it is selected, so the expected strings
            // can include it.
            pickedLabel = ((EditCustomerLabelsAdapter.LabelWithState) labelRows.getItemAtPosition(0)).label.name;
            labelRows.performItemClick(null, 0, 0);
            clickText(picker.getWindow().getDecorView(), activity.getString(android.R.string.ok));
            // Feeds the picker's own result code and intent back as the answer to the request.
            shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        }
        // The second OK starts the import itself.
        activity.findViewById(R.id.buttonOk).performClick();
        // The result intent is set once the import ends; the summary dialog then closes with OK.
        waitUntil(() -> shadowOf(activity).getResultIntent() != null);
        ShadowLooper.idleMainLooper();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(android.R.string.ok));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // -1 when the result carries no count.
        return shadowOf(activity).getResultIntent().getIntExtra(CsvFileImportActivity.IMPORTED_COUNT, -1);
    }

    /** Each stored customer as "name status phones emails labels". */
    public static List<String> customers(Context app) {
        List<String> all = new ArrayList<>();
        // Ordering by name keeps the list the same across runs; each id is then loaded as a full
        // customer.
        Cursor c = DbHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT _id FROM customers ORDER BY name", null);
        while (c.moveToNext()) {
            Customer customer = DbHelper.getInstance(app).getCustomer(c.getLong(0));
            StringBuilder sb = new StringBuilder(customer.getName()).append(' ').append(customer.getStatus());
            // Phones are added in display form, then emails, then each label prefixed with "#".
            for (Data d : customer.getData(app, DataPhoneNumber.MIMETYPE)) sb.append(' ').append(((DataPhoneNumber) d).getPhoneNumberForDisplay());
            for (Data d : customer.getData(app, DataEmail.MIMETYPE)) sb.append(' ').append(((DataEmail) d).getEmail());
            for (Label l : customer.getLabels(app)) sb.append(" #").append(l.name);
            all.add(sb.toString());
        }
        c.close();
        return all;
    }

    // J17: a picked CSV file, its columns matched, imported as customers with a label picked on the way
    @Test
    public void j17_csvFileImportedAsCustomersWithMappingAndLabel() throws Exception {
        // The blank row is skipped, and the second row's tags hold a LEAD entry and a label
        // separated by ";".
        int imported = importFile(HEADER
                + "Ann Cohen,052-111-1111,03-222-2222,ann@example.com,Kitchen,Likes blue\n"
                + ",,,,,\n"
                + "Ben Levi,054-333-3333,,ben@example.com,LEAD;Tel Aviv,\n", MAPPING, true, true);

        // Two rows count; the all-empty row is not imported.
        assertEquals(2, imported);
        assertEquals(Arrays.asList(
                "Ann Cohen customer 052-111-1111 03-222-2222 ann@example.com #Kitchen #" + pickedLabel,
                "Ben Levi lead 054-333-3333 ben@example.com #Tel Aviv #" + pickedLabel), customers(app));
    }

    // The column matching is kept for the next file; a known phone merges; a malformed row ends the import
    @Test
    public void j17_nextImportKeepsMappingMergesAndStopsAtMalformedRow() throws Exception {
        // This first import saves the matching, so the second passes null and relies on it.
        importFile(HEADER + "Ann Cohen,052-111-1111,,,,\n", MAPPING, true, false);
        // The first row repeats a stored phone, and the unclosed quote before the third name makes
        // the file malformed from that point, so it and the row after it are not read.
        int imported = importFile(HEADER
                + "Ann C.,052-111-1111,,ann@example.com,,\n"
                + "Dan Katz,050-555-5555,,,,\n"
                + "\"Eve,050-666-6666,,,,\n"
                + "Fay,050-777-7777,,,,\n", null, false, false);

        // The merged row and the new row are counted; rows after the malformed one are not.
        assertEquals(2, imported);
        assertEquals(Arrays.asList(
                "Ann C. lead 052-111-1111 ann@example.com",
                "Dan Katz lead 050-555-5555"), customers(app));
    }

    // A file with only its header has nothing to import: the bad file message, and the import closes
    @Test
    public void j17_headerOnlyFileIsRejected() throws Exception {
        // -1 comes from importColumns finding no columns to show.
        assertEquals(-1, importFile(HEADER, MAPPING, true, false));
        assertEquals(app.getString(R.string.bad_file_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The bad-file dialog's neutral button closes the import.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertTrue(customers(app).isEmpty());
    }

    // A first row shorter than the header, or a header whose first title is blank, is read and imported
    @Test
    public void j17_shortFirstRowOrBlankFirstTitleImported() throws Exception {
        // The first row has two of six values, and the missing ones count as empty.
        assertEquals(1, importFile(HEADER + "Ann Cohen,052-111-1111\n", MAPPING, true, false));
        // A blank first title still gives a column, which is marked NoImport here.
        assertEquals(1, importFile(",Full name\n1,Ben Levi\n", new Field[]{Field.NoImport, Field.Name}, true, false));
        // Both imports add up in name order.
        assertEquals(Arrays.asList("Ann Cohen customer 052-111-1111", "Ben Levi customer"), customers(app));
    }

    // A file opened from another app, the device turned while it imports: the import still reports its count
    @Test
    public void j17_importGoesOnWhenTheScreenTurns() throws Exception {
        // A saved mapping for the single column means no field dialog is needed.
        Prefs.setCsvFieldsMapping(app, Collections.singletonMap("Full name", Field.Name));
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/turned");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(file, () -> new ByteArrayInputStream("Full name\nAnn Cohen\n".getBytes(StandardCharsets.UTF_8)));
        // An ACTION_VIEW intent that carries the file opens its columns directly, with no chooser.
        ActivityController<CsvFileImportActivity> controller = Robolectric.buildActivity(CsvFileImportActivity.class,
                new Intent(Intent.ACTION_VIEW, file, app, CsvFileImportActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        // This OK confirms the columns; the one after queueing starts the import.
        controller.get().findViewById(R.id.buttonOk).performClick();
        ShadowLooper.idleMainLooper();
        List<Runnable> importing = new ArrayList<>();
        // Queues the import task so it is still pending while the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(importing::add);
        controller.get().findViewById(R.id.buttonOk).performClick();
        // Recreates as a rotation does, before the import task has run.
        controller.recreate();
        while (!importing.isEmpty()) importing.remove(0).run();
        ShadowLooper.idleMainLooper();
        // The count must arrive on the new instance, not on the one destroyed by the turn.
        activity = controller.get();
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(CsvFileImportActivity.IMPORTED_COUNT, -1));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(android.R.string.ok));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    // A file picked in the chooser, the device turned on the column screen: its columns stay, with no second chooser
    @Test
    public void j17_pickedFileKeptWhenTheScreenTurns() throws Exception {
        ActivityController<CsvFileImportActivity> controller = Robolectric.buildActivity(CsvFileImportActivity.class, new Intent(app, CsvFileImportActivity.class)).setup();
        ShadowActivity.IntentForResult chooser = shadowOf(controller.get()).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/kept");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream((HEADER + "Ann Cohen,052-111-1111,,,,\n").getBytes(StandardCharsets.UTF_8)));
        shadowOf(controller.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Recreated after the pick, while the column screen is showing.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // No second chooser is started after the turn.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        // All six HEADER columns are still listed.
        assertEquals(6, ((RecyclerView) controller.get().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    // Labels picked for an import: a label made on the way is added to those picked before it
    @Test
    public void j17_labelMadeWhilePickingKeepsPickedLabels() throws Exception {
        List<Label> labels = Label.getLabels(app);
        // The picker opens with the first label already selected.
        EditCustomerLabelsActivity picker = Robolectric.buildActivity(EditCustomerLabelsActivity.class, new Intent(app, EditCustomerLabelsActivity.class)
                .putExtra(EditCustomerLabelsActivity.FIELD_LABELS_IDS, new long[]{labels.get(0).getId()})).setup().get();
        ListView rows = picker.findViewById(R.id.listView);
        // Adds the second label by tapping its row.
        rows.performItemClick(null, 1, 1);
        // The last row opens a dialog that names a new label.
        rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("Kitchen");
        // The positive button creates the new label.
        LabelsTest.dialogButton(DialogInterface.BUTTON_POSITIVE);
        clickText(picker.getWindow().getDecorView(), picker.getString(android.R.string.ok));
        Set<String> picked = new HashSet<>();
        // Maps each returned id to a label name so the check ignores order.
        for (long id : shadowOf(picker).getResultIntent().getLongArrayExtra(EditCustomerLabelsActivity.FIELD_LABELS_IDS)) picked.add(Label.fromId(app, id).name);
        // The first two labels stay picked next to the new one.
        assertEquals(new HashSet<>(Arrays.asList(labels.get(0).name, labels.get(1).name, "Kitchen")), picked);
    }
}
