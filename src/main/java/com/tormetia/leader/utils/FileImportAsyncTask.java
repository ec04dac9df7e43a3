/*
 * Imports customers from a zipped JSON file and merges them into the database. The constructor
 * reads and parses the file right away on the calling thread, so getCustomersCount can be shown
 * before execute. doInBackground builds each customer, optionally adds chosen labels, merges it
 * into the database, and syncs it with contacts while reporting progress. A dialog with a Stop
 * button tracks the import, and the callback reports whether the import was stopped.
 */
package com.tormetia.leader.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.managers.Analytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess"})
public class FileImportAsyncTask extends AsyncTask<Void, Integer, Void> {

    private ProgressDialog progressDialog;

    private Context context;
    private Uri uri;
    private OnCompleted onCompleted;
    private JSONArray customers;

    private long[] labelIds = new long[] {};
    // This flag is passed to Customer.fromJson for each customer; like labelIds, it must be set
    // before execute.
    boolean importLabels = false;

    private FileImportAsyncTask() {  }

    public FileImportAsyncTask(Context context, Uri uri, OnCompleted onCompleted) {
        this.context = context;
        this.uri = uri;
        this.onCompleted = onCompleted;

        // Any failure while reading or parsing is logged and leaves customers null, which
        // getCustomersCount reports as 0.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            ZipInputStream inputJsonFile = new ZipInputStream(inputStream);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputJsonFile));
            // Only the first zip entry is read; the reader consumes it up to the end of that
            // entry.
            ZipEntry zipEntry = inputJsonFile.getNextEntry();
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined again with newlines; the line breaks themselves don't matter to
                // the JSON parser.
                sb.append(line).append("\n");
            }
            reader.close();

            // An entry named customers holds a bare array. Any other entry name, such as the
            // easyleads entry written by the export, holds an object with a customers array.
            if (zipEntry.getName().equals("customers")) {
                customers = new JSONArray(sb.toString());
            } else {
                JSONObject jsonObject = new JSONObject(sb.toString());
                customers = jsonObject.getJSONArray("customers");
            }

        } catch (Exception e) {
            Analytics.logException(context, e);
        }
    }

    public int getCustomersCount() {
        return customers == null ? 0 : customers.length();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            if (customers != null) {
                for (int i = 0; i < customers.length(); i++) {
                    JSONObject customerJson = customers.getJSONObject(i);
                    Customer customer = Customer.fromJson(context, customerJson, importLabels);

                    // The chosen labels are added to the labels the customer already has after
                    // parsing; they are not replaced.
                    if (labelIds.length > 0) {
                        List<Label> labels = customer.getLabels(context);
                        for (long labelId : labelIds) {
                            labels.add(Label.fromId(context, labelId));
                        }
                        customer.setLabels(context, labels);
                    }

                    // The customer returned by the merge is the one synced with contacts, so the
                    // sync works on the stored record.
                    customer = DbHelper.getInstance(context).addOrMergeCustomer(customer);
                    ContactsManager.syncWithContacts(context, customer, 0L);

                    // The check comes after saving, so a Stop press still stores the current
                    // customer before the loop ends.
                    if (isCancelled()) {
                        break;
                    }
                    publishProgress(i);
                }
            }
        } catch (JSONException e) {
            // A JSON error ends the loop early, but the task is not cancelled, so onPostExecute
            // still reports false.
            Analytics.logException(context, e);
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.import_progress);
        progressDialog.setMessage(context.getString(R.string.progress_dialog_message));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(customers.length());
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.stop),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(false) only sets a flag that the loop checks after each customer.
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
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        // false means the loop ran to its end or stopped on a JSON error; true, in onCancelled,
        // means Stop was pressed.
        onCompleted.onCompleted(false);
    }

    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
        progressDialog.dismiss();
        onCompleted.onCompleted(true);
    }

    // The ids are read in doInBackground, so they must be set before execute; an empty array adds
    // no labels.
    public void setLabelIds(long[] labelIds) {
        this.labelIds = labelIds;
    }

    public void setImportLabels(boolean importLabels) {
        this.importLabels = importLabels;
    }

    public interface OnCompleted {
        void onCompleted(boolean cancelled);
    }
}
