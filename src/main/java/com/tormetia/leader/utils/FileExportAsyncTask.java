/*
 * Exports the chosen customers to a zipped JSON file and gives back a share intent for it. On the
 * UI thread, onPreExecute queries the customers, creates an empty file in the app cache, and shows
 * a progress dialog with a Stop button. In the background, doInBackground turns each row into
 * JSON, publishing progress as it goes, and then writes the file. The task then ends in
 * onPostExecute, which returns a chooser intent, or in onCancelled, which returns null; both close
 * the cursor and dismiss the dialog.
 */
package com.tormetia.leader.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class FileExportAsyncTask extends AsyncTask<Void, Integer, Void> {

    private ProgressDialog progressDialog;

    private Context context;
    private File file;
    private Cursor cursor;
    private long[] customerIds;
    private OnCompleted onCompleted;

    /**
     * These flags are read in doInBackground and passed to Customer.toJson, so they must be set
     * before execute; they are all false by default.
     */
    public boolean sharePhones = false;
    public boolean shareEmails = false;
    public boolean shareAddresses = false;
    public boolean shareEvents = false;
    public boolean shareNotes = false;
    public boolean shareLabels = false;

    private FileExportAsyncTask() {   }

    /**
     * The ids are read in onPreExecute to build the query, so they must be set when execute is
     * called.
     */
    public FileExportAsyncTask(Context context, long[] customerIds, OnCompleted onCompleted) {
        this.context = context;
        this.customerIds = customerIds;
        this.onCompleted = onCompleted;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            JSONObject jsonStructure = new JSONObject();
            JSONArray jsonCustomers = new JSONArray();

            int position = 0;
            // The cursor is opened in onPreExecute on the UI thread and read here; its count also
            // sets the dialog maximum.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                jsonCustomers.put(Customer.toJson(context, cursor, sharePhones, shareEmails, shareAddresses, shareEvents, shareNotes, shareLabels));
                // The check comes after the row is added, so a Stop press still keeps the current
                // customer in the array.
                if (isCancelled()) {
                    break;
                }
                // Progress is the 0-based row index, so the last value published for 10 rows is 9.
                publishProgress(position);
                position++;
                cursor.moveToNext();
            }

            jsonStructure.put("customers", jsonCustomers);
            jsonStructure.put("createDate", new Date().getTime());

            // The whole JSON object, with a customers array and a createDate in epoch
            // milliseconds, goes into a single zip entry named easyleads, encoded as UTF-8;
            // closing the writer also finishes and closes the zip stream.
            ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(file));
            OutputStreamWriter os = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            try {
                outputStream.putNextEntry(new ZipEntry("easyleads"));
                os.append(jsonStructure.toString());
            } finally {
                os.close();
            }

        } catch (IOException | JSONException e) {
            // A failure cancels the task, so onCancelled hands back no intent and no broken file
            // is shared.
            Analytics.logException(context, e);
            // cancel(false) does not interrupt the thread; it only causes onCancelled to run
            // instead of onPostExecute.
            cancel(false);
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        String sql = DbHelper.getBasicSelectClause(false, "id_of_latest_event");

        StringBuilder ids = new StringBuilder();
        // The ids are joined with commas and the trailing comma is removed, so {3, 7, 9} becomes
        // "3,7,9" inside the IN clause.
        for (long customerId : customerIds) {
            ids.append(String.valueOf(customerId) + ",");
        }
        if (ids.length() > 0) {
            ids.deleteCharAt(ids.length() - 1);
        }

        sql += " WHERE A._id IN (" + ids.toString() + ") ";

        sql += DbHelper.getBasicOrderByClause(false, Prefs.ListOrder.DateEvent);

        cursor = DbHelper.getInstance(context).getReadableDatabase().rawQuery(sql, null);

        try {
            // The file name is the app name, then an abbreviated month, day, year and hour-minute
            // with a hyphen; the hyphen keeps colons out of the file name.
            String timestamp = new SimpleDateFormat("MMM d yyyy HH-mm", Locale.US).format(new Date());
            String fileName = String.format("%s %s", context.getString(R.string.app_name), timestamp);
            // The file goes in a share folder inside the app cache, which is where FileProvider
            // serves it from later.
            file = new File(context.getCacheDir().getAbsolutePath(), "share");
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
            file = new File(file, fileName);
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
        } catch (IOException e) {
            Analytics.logException(context, e);
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.export_progress);
        progressDialog.setMessage(context.getString(R.string.progress_dialog_message));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(cursor.getCount());
        // Back and outside taps cannot close the dialog, so the only way to stop the export from
        // the dialog is the Stop button.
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
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        cursor.close();
        progressDialog.dismiss();
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The read grant lets the receiving app open the content URI without a storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("application/easyleads");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, uri.getLastPathSegment());
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_customers_message, Prefs.getShareCustomersLinkToApp(context)));
        onCompleted.onCompleted(Intent.createChooser(intent, null));
    }

    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
        cursor.close();
        progressDialog.dismiss();
        onCompleted.onCompleted(null);
    }

    /**
     * A null intent means the export was stopped or failed.
     */
    public interface OnCompleted {
        void onCompleted(Intent shareIntent);
    }
}
