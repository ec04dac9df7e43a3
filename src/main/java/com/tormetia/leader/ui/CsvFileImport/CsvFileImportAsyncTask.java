/*
 * Imports a CSV file into customer records on a background thread while a progress dialog shows a
 * running count. The header row is read first. Each later row becomes a Customer by looking up
 * each column's header in the saved header-to-Field mapping; the label ids given to setLabelIds
 * are then added, and the customer is stored through DbHelper and synced with the device contacts.
 * The mapping, the label cache and the headers are filled at the start of doInBackground and read
 * by fromCsv, so fromCsv only works after that setup. When the task ends or is stopped,
 * OnCompleted gets whether it was cancelled and how many rows were saved.
 */
package com.tormetia.leader.ui.CsvFileImport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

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
import com.tormetia.leader.utils.ContactsManager;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180Parser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsvFileImportAsyncTask extends AsyncTask<Void, Integer, Void> {
    /**
     * What one CSV column is imported as; fromCsv skips NoImport columns and columns whose header
     * has no mapping.
     */
    public enum Field {
        NoImport, Name, PhoneHome, PhoneMobile, PhoneWork, PhoneFax, EmailHome, EmailWork, Company, Address, Labels, Notes;
    }

    /**
     * Called once on the main thread, from onPostExecute with cancelled false or from onCancelled
     * with true, with the number of rows saved.
     */
    public interface OnCompleted {
        void onCompleted(boolean cancelled, int importedCount);
    }

    /**
     * Builds the text shown for a Field; phone and email fields put the data type in parentheses
     * after the general name, e.g. the phone number text followed by the home text in brackets.
     */
    public static String fieldName(Context context, Field field) {
        switch (field) {
            case NoImport:
                return context.getString(R.string.dont_import);
            case Name:
                return context.getString(R.string.name);
            case PhoneHome:
                return String.format("%s (%s)", context.getString(R.string.phone_number), context.getString(R.string.data_type_home));
            case PhoneMobile:
                return String.format("%s (%s)", context.getString(R.string.phone_number), context.getString(R.string.data_type_mobile));
            case PhoneWork:
                return String.format("%s (%s)", context.getString(R.string.phone_number), context.getString(R.string.data_type_work));
            case PhoneFax:
                return String.format("%s (%s)", context.getString(R.string.phone_number), context.getString(R.string.data_type_fax));
            case EmailHome:
                return String.format("%s (%s)", context.getString(R.string.email), context.getString(R.string.data_type_home));
            case EmailWork:
                return String.format("%s (%s)", context.getString(R.string.email), context.getString(R.string.data_type_work));
            case Company:
                return context.getString(R.string.company_name);
            case Address:
                return context.getString(R.string.address);
            case Labels:
                return context.getString(R.string.share_labels);
            case Notes:
                return context.getString(R.string.notes);
            default:
                return null;
        }
    }

    private Uri uri;
    /**
     * Sets the starting status of each imported customer: "customer" when true, "lead" otherwise;
     * a Labels column can still change it for its own row.
     */
    boolean asCustomers;
    private ProgressDialog progressDialog;
    private Context context;
    private OnCompleted onCompleted;
    private String[] titles;
    /**
     * Labels keyed by name, loaded once per run; a label made for a new name in the file is put
     * here, so later rows with that name reuse the same Label object instead of making another.
     */
    private HashMap<String, Label> existingLabels;
    /**
     * Ids of labels added to every imported row; the default empty array skips that step.
     */
    private long[] labelIds = new long[0];
    /**
     * Header title to Field, read from Prefs when the task starts running.
     */
    private Map<String, Field> mapping;

    private CsvFileImportAsyncTask() {
        asCustomers = false;
    }

    public CsvFileImportAsyncTask(Context context, Uri uri, boolean asCustomers, OnCompleted onCompleted) {
        this.context = context;
        this.uri = uri;
        this.asCustomers = asCustomers;
        this.onCompleted = onCompleted;
    }

    /**
     * Rows saved so far; written on the background thread and read in onPostExecute or onCancelled
     * after that thread ends.
     */
    private int importedCount = 0;

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            mapping = Prefs.getCsvFieldsMapping(context);

            existingLabels = new HashMap<>();
            for (Label label : Label.getLabels(context))
                existingLabels.put(label.name, label);

            // The stream comes from the content resolver, so a content or file URI from the
            // activity intent can be read; RFC4180Parser handles quoted fields that hold commas,
            // quotes or line breaks, and try-with-resources closes the reader when the loop ends
            // or throws.
            try (CSVReader reader = new CSVReaderBuilder(new InputStreamReader(context.getContentResolver().openInputStream(uri)))
                    .withCSVParser(new RFC4180Parser())
                    .build()) {

                // The header row supplies the keys looked up in mapping for each column index; a
                // leading byte order mark would keep the first header from matching its mapping
                // key.
                titles = reader.readNext();
                // strip the UTF-8 byte order mark from the first header
                if (!titles[0].isEmpty() && titles[0].charAt(0) == '\ufeff') {
                    titles[0] = titles[0].substring(1);
                }

                String[] current;
                while ((current = reader.readNext()) != null) {
                    // A null customer means the row had no non-empty mapped cell, so it is skipped
                    // and not counted.
                    Customer customer = fromCsv(context, current);
                    if (customer == null)
                        continue;
                    // The chosen labels are added to any the row's Labels column set, and the
                    // whole list is written back.
                    if (labelIds.length > 0) {
                        List<Label> labels = customer.getLabels(context);
                        for (long labelId : labelIds)
                            labels.add(Label.fromId(context, labelId));
                        customer.setLabels(context, labels);
                    }
                    // The customer returned by the database helper, not the row's own object, is
                    // the one passed to the contacts sync.
                    customer = DbHelper.getInstance(context).addOrMergeCustomer(customer);
                    ContactsManager.syncWithContacts(context, customer, 0L);
                    // The count rises only after the row is stored; onProgressUpdate puts it in
                    // the dialog title.
                    publishProgress(++importedCount);
                    // Checked after each saved row, so Stop lets the current row finish;
                    // cancel(false) only sets the flag, and AsyncTask then calls onCancelled
                    // instead of onPostExecute.
                    if (isCancelled())
                        break;
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a stream that cannot be opened, ends the run with the rows
            // saved so far, and the completion callback still reports that count.
            Analytics.logException(context, ex);
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.import_progress);
        progressDialog.setMessage(context.getString(R.string.progress_dialog_message));
        // Back and outside touches do not close the dialog, so the Stop button is the only way to
        // end the import early.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancel(false);
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        progressDialog.setTitle(context.getString(R.string.import_progress) + " (" + values[0] + ")");
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        progressDialog.dismiss();
        onCompleted.onCompleted(false, importedCount);
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);

        progressDialog.dismiss();
        onCompleted.onCompleted(true, importedCount);
    }

    /**
     * Joins a value onto an earlier one, e.g. append("Ann", "Lee", " ") gives "Ann Lee" while
     * append(null, "Ann", " ") gives "Ann", so several columns mapped to one field are combined.
     */
    private String append(String s1, String s2, String separator) {
        if (!TextUtils.isEmpty(s1))
            return s1 + separator + s2;
        else
            return s2;
    }

    /**
     * Builds an unsaved Customer from one row, column by column, and returns null when no mapped
     * cell has text.
     */
    private Customer fromCsv(Context context, String[] current) {
        Customer customer = null;

        try {
            customer = new Customer("import", asCustomers ? "customer" : "lead", null, null);

            boolean atLeastOneNotEmptyFieldExist = false;

            for (int i = 0; i < current.length; ++i) {
                // Columns are matched to the header text at the same index, so titles must already
                // be read.
                Field field = mapping.get(titles[i]);
                if (field == null || field == Field.NoImport)
                    continue;

                // Cells are trimmed first; a cell that is blank after trimming does not count
                // toward keeping the row.
                String value = current[i].trim();
                if (TextUtils.isEmpty(value))
                    continue;

                switch (field) {
                    case Name:
                        customer.setName(context, append(customer.getName(), value, " "));
                        break;

                    case PhoneHome:
                        customer.addData(context, new DataPhoneNumber(context, false, -1, value, "home", null, null));
                        break;

                    case PhoneMobile:
                        customer.addData(context, new DataPhoneNumber(context, false, -1, value, "mobile", null, null));
                        break;

                    case PhoneWork:
                        customer.addData(context, new DataPhoneNumber(context, false, -1, value, "work", null, null));
                        break;

                    case PhoneFax:
                        customer.addData(context, new DataPhoneNumber(context, false, -1, value, "fax", null, null));
                        break;

                    case EmailHome:
                        customer.addData(context, new DataEmail(context, false, value, "home", null));
                        break;

                    case EmailWork:
                        customer.addData(context, new DataEmail(context, false, value, "work", null));
                        break;

                    case Company:
                        customer.setCompany(context, append(customer.getCompany(), value, " "));
                        break;

                    case Address:
                        // Several Address columns are joined with line breaks into the first
                        // address, and the address type is always work.
                        List<Data> addresses = customer.getData(context, "com.tormetia.leader.item/address");
                        if (!addresses.isEmpty()) {
                            DataAddress addr = (DataAddress) addresses.get(0);
                            addr.setAddress(context, append(addr.getAddress(), value, "\n"), "work", null);
                        } else
                            customer.addData(context, new DataAddress(context, false, value, "work", null));
                        break;

                    case Labels:
                        List<Label> labels = new ArrayList<>();
                        // Pieces are split on semicolons; the three status words change the status
                        // instead of adding a label, e.g. "VIP;CUSTOMER" adds label VIP and sets
                        // status customer.
                        for (String piece : value.split(";")) {
                            if (TextUtils.isEmpty(piece))
                                continue;

                            if (TextUtils.equals(piece, "LEAD"))
                                customer.setStatus(context, "lead");
                            else if (TextUtils.equals(piece, "CUSTOMER"))
                                customer.setStatus(context, "customer");
                            else if (TextUtils.equals(piece, "HIDDEN LEAD"))
                                customer.setStatus(context, "hidden");
                            else {
                                Label label = existingLabels.get(piece);
                                if (label == null) {
                                    label = new Label(piece, Color.BLACK, Color.WHITE);
                                    existingLabels.put(piece, label);
                                }

                                labels.add(label);
                            }
                        }
                        customer.setLabels(context, labels);
                        break;

                    case Notes:
                        customer.appendNotesHtml(context, value);
                        break;

                    default:
                        break;
                }
                // Reached only after a mapped, non-empty cell has been applied.
                atLeastOneNotEmptyFieldExist = true;
            }

            if (!atLeastOneNotEmptyFieldExist)
                customer = null;

        } catch (Exception e) {
            // An exception here is logged, and the customer built up to that point is returned
            // instead of null.
            Analytics.logException(context, e);
        }

        return customer;
    }

    /**
     * Must be called before execute, because the array is read on the background thread.
     */
    public void setLabelIds(long[] labelIds) {
        this.labelIds = labelIds;
    }
}
