/*
 * Exports customers from the app's database to a CSV file in a background task, then returns a
 * chooser intent for sharing that file. onPreExecute runs on the calling thread: it runs the
 * query, picks the file and shows a progress dialog. doInBackground reads the cursor into
 * per-customer rows and then writes them out. onPostExecute or onCancelled closes the cursor,
 * dismisses the dialog and passes the result to OnCompleted. The cursor and file fields are set in
 * onPreExecute, so doInBackground relies on it having run first. OnCompleted gets null whenever
 * nothing was written or the task was cancelled.
 */
package com.tormetia.leader.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.opencsv.CSVWriter;
import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.Data;
import com.tormetia.leader.db.DataAddress;
import com.tormetia.leader.db.DataEmail;
import com.tormetia.leader.db.DataPhoneNumber;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.CsvFileImport.CsvFileImportAsyncTask.Field;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

/**
 * Writes the chosen customers to a CSV file in the cache "share" folder, then hands back a share
 * chooser intent. The columns are titled with CsvFileImportAsyncTask's field names and the status
 * goes into the labels column, so the CSV import reads the file back.
 */
@SuppressWarnings("WeakerAccess")
public class CsvFileExportAsyncTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Column order. A field with several values for one customer, such as two mobile phones, gets
     * as many columns under the same title.
     */
    private static final Field[] FIELDS = new Field[] {Field.Name, Field.Company, Field.PhoneMobile,
            Field.PhoneHome, Field.PhoneWork, Field.PhoneFax, Field.EmailHome, Field.EmailWork,
            Field.Address, Field.Labels, Field.Notes};

    /**
     * Created and shown in onPreExecute, moved forward by onProgressUpdate, and dismissed on both
     * the completion path and the cancel path.
     */
    private ProgressDialog progressDialog;

    private Context context;
    private File file;
    /**
     * Opened in onPreExecute and closed in whichever of onPostExecute or onCancelled runs.
     */
    private Cursor cursor;
    private long[] customerIds;
    /**
     * The three status flags are used only when customerIds is null, to build the WHERE clause.
     */
    private boolean customers;
    private boolean leads;
    private boolean hiddenLeads;
    private OnCompleted onCompleted;

    /**
     * @param customerIds the customers to export, or null to export by status with the three
     *                    flags
     */
    public CsvFileExportAsyncTask(Context context, long[] customerIds, boolean customers, boolean leads, boolean hiddenLeads, OnCompleted onCompleted) {
        this.context = context;
        this.customerIds = customerIds;
        this.customers = customers;
        this.leads = leads;
        this.hiddenLeads = hiddenLeads;
        this.onCompleted = onCompleted;
    }

    /**
     * Returns the number of customers written.
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        // All rows are held in memory first, because the header needs each field's largest value
        // count across every customer before the first line can be written.
        ArrayList<EnumMap<Field, List<String>>> rows = new ArrayList<>();
        // Gives the number of columns per field; a field never gets fewer than one column, even if
        // no customer has a value for it.
        EnumMap<Field, Integer> columnCounts = new EnumMap<>(Field.class);

        int position = 0;
        // An empty cursor is already after the last row here, so the loop is skipped and the
        // method returns 0 below.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Every field starts with an empty list, so the lookups below never return null.
            EnumMap<Field, List<String>> row = new EnumMap<>(Field.class);
            for (Field field : FIELDS) {
                row.put(field, new ArrayList<String>());
            }

            Customer customer = new Customer(cursor);
            row.get(Field.Name).add(customer.getName());
            row.get(Field.Company).add(customer.getCompany());

            for (Data data : customer.getData(context, DataPhoneNumber.MIMETYPE)) {
                DataPhoneNumber phone = (DataPhoneNumber) data;
                row.get(phoneField(phone.getType())).add(phone.getPhoneNumberForDisplay());
            }
            for (Data data : customer.getData(context, DataEmail.MIMETYPE)) {
                DataEmail email = (DataEmail) data;
                // Only the work type goes to EmailWork; any other type, including null, is filed
                // under EmailHome.
                row.get(TextUtils.equals(email.getType(), DataEmail.TYPE_WORK) ? Field.EmailWork : Field.EmailHome).add(email.getEmail());
            }
            for (Data data : customer.getData(context, DataAddress.MIMETYPE)) {
                row.get(Field.Address).add(((DataAddress) data).getAddress());
            }

            // The import reads these words in the labels column as the status.
            StringBuilder labels = new StringBuilder();
            if (TextUtils.equals(customer.getStatus(), Customer.STATUS_LEAD)) {
                labels.append("LEAD");
            } else if (TextUtils.equals(customer.getStatus(), Customer.STATUS_CUSTOMER)) {
                labels.append("CUSTOMER");
            } else if (TextUtils.equals(customer.getStatus(), Customer.STATUS_HIDDEN)) {
                labels.append("HIDDEN LEAD");
            }
            // Each label follows a ';', e.g. a lead with the labels VIP and New gives
            // "LEAD;VIP;New".
            for (Label label : customer.getLabels(context)) {
                labels.append(';').append(label.name);
            }
            row.get(Field.Labels).add(labels.toString());

            // The emptiness test is on the HTML notes, while the cell gets the plain-string form,
            // trimmed.
            if (!TextUtils.isEmpty(customer.getNotesHtml())) {
                row.get(Field.Notes).add(customer.getNotesString().trim());
            }

            for (Field field : FIELDS) {
                Integer count = columnCounts.get(field);
                // Worked example: if one customer has two mobile numbers and every other customer
                // has one or none, PhoneMobile ends at 2. The header then repeats PhoneMobile
                // twice, and shorter rows get an empty cell.
                columnCounts.put(field, Math.max(count == null ? 1 : count, row.get(field).size()));
            }
            rows.add(row);

            // Checked after each row, because the Stop button calls cancel(false), which only sets
            // this flag. Returning here skips writing the file, and AsyncTask then calls
            // onCancelled instead of onPostExecute.
            if (isCancelled()) {
                return 0;
            }
            // The zero-based position of the row just read moves the dialog's bar through
            // onProgressUpdate.
            publishProgress(position);
            position++;
            cursor.moveToNext();
        }

        if (rows.isEmpty()) {
            return 0;
        }

        try {
            // The file is opened only once at least one row exists, so an empty selection creates
            // no file.
            OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            // The byte order mark lets spreadsheets read the file as UTF-8. The import strips it.
            os.write('\ufeff');
            CSVWriter writer = new CSVWriter(os);

            ArrayList<String> line = new ArrayList<>();
            for (Field field : FIELDS) {
                for (int i = 0; i < columnCounts.get(field); i++) {
                    line.add(field.name());
                }
            }
            // Titles are written unquoted, so the first one directly follows the byte order mark.
            writer.writeNext(line.toArray(new String[0]), false);

            for (EnumMap<Field, List<String>> row : rows) {
                line.clear();
                for (Field field : FIELDS) {
                    List<String> values = row.get(field);
                    for (int i = 0; i < columnCounts.get(field); i++) {
                        // A null value, such as a missing company, is written as an empty cell, as
                        // is any slot beyond the customer's own values.
                        line.add(i < values.size() && values.get(i) != null ? values.get(i) : "");
                    }
                }
                writer.writeNext(line.toArray(new String[0]), false);
            }
            // Closing the CSVWriter also closes the OutputStreamWriter beneath it, which flushes
            // the encoded bytes to the file.
            writer.close();
        } catch (IOException e) {
            // On a write failure the exception is logged and 0 is returned, which onPostExecute
            // treats as nothing to share.
            Analytics.logException(context, e);
            return 0;
        }

        return rows.size();
    }

    /**
     * Maps a phone type to its column; anything that is not home, work or fax, including null,
     * falls through to PhoneMobile.
     */
    private static Field phoneField(String type) {
        if (TextUtils.equals(type, DataPhoneNumber.TYPE_HOME)) {
            return Field.PhoneHome;
        } else if (TextUtils.equals(type, DataPhoneNumber.TYPE_WORK)) {
            return Field.PhoneWork;
        } else if (TextUtils.equals(type, DataPhoneNumber.TYPE_FAX)) {
            return Field.PhoneFax;
        }
        return Field.PhoneMobile;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The select clause, the filter and the order clause are joined as plain strings, so the
        // WHERE part must come between the other two.
        String sql = DbHelper.getBasicSelectClause(false, "id_of_latest_event");
        String[] args = null;
        if (customerIds != null) {
            // One parameter per id, e.g. {3, 7} gives "IN (?,?)".
            args = new String[customerIds.length];
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < customerIds.length; i++) {
                args[i] = String.valueOf(customerIds[i]);
                placeholders.append(i == 0 ? "?" : ",?");
            }
            sql += " WHERE A._id IN (" + placeholders.toString() + ") ";
        } else {
            // With no ids given, the three flags decide which statuses are exported.
            sql += DbHelper.getBasicWhereClause(customers, leads, hiddenLeads);
        }
        // The file always uses the Alphabet list order, whatever order the list itself is set to.
        sql += DbHelper.getBasicOrderByClause(false, Prefs.ListOrder.Alphabet);

        // The query runs here, before the background work, so that the row count is known for the
        // dialog's maximum.
        cursor = DbHelper.getInstance(context).getReadableDatabase().rawQuery(sql, args);

        // The folder must be covered by the FileProvider registered under the package name plus
        // ".fileprovider".
        String timestamp = new SimpleDateFormat("MMM d yyyy HH-mm", Locale.US).format(new Date());
        file = new File(context.getCacheDir().getAbsolutePath(), "share");
        //noinspection ResultOfMethodCallIgnored
        file.mkdirs();
        // FileOutputStream truncates an existing file. Two exports made within the same minute
        // therefore get the same name, and the later one replaces the earlier.
        file = new File(file, String.format("%s %s.csv", context.getString(R.string.app_name), timestamp));

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.export_progress);
        progressDialog.setMessage(context.getString(R.string.progress_dialog_message));
        progressDialog.setIndeterminate(false);
        // One step per customer row returned by the query.
        progressDialog.setMax(cursor.getCount());
        // Back does not dismiss the dialog, which leaves Stop as its way out.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.stop),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel(false);
                    }
                });
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer count) {
        super.onPostExecute(count);
        // This runs on the main thread after doInBackground has returned, so closing the cursor
        // here cannot overlap the background reads.
        cursor.close();
        progressDialog.dismiss();
        // Nothing written, nothing to share.
        if (count == 0) {
            onCompleted.onCompleted(null);
            return;
        }
        // getUriForFile throws if the file lies outside the paths this provider authority serves.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The subject is the file name, taken from the last segment of the content URI.
        intent.putExtra(Intent.EXTRA_SUBJECT, uri.getLastPathSegment());
        onCompleted.onCompleted(Intent.createChooser(intent, null));
    }

    @Override
    protected void onCancelled(Integer count) {
        // This runs instead of onPostExecute after a cancel, and the callback gets null just as it
        // does when nothing was written.
        super.onCancelled(count);
        cursor.close();
        progressDialog.dismiss();
        onCompleted.onCompleted(null);
    }

    /**
     * Receives the chooser intent, or null when there is nothing to share.
     */
    public interface OnCompleted {
        void onCompleted(Intent intent);
    }
}
