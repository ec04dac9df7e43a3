/*
 * Lets the user browse device contacts, filter them by name, select them one by one or all at
 * once, and import the selection as customers or leads. A CursorLoader with id 0 queries the
 * contacts provider and is restarted whenever the search text changes. The adapter shows the rows
 * and owns the selection map, keyed by contact id, whose value stays null until that contact is
 * imported. SelectAllAsyncTask re-runs the loader's query in the background to add ids to that
 * map. ImportAsyncTask walks the map, builds and stores a Customer for each null entry, and
 * returns the selection size as the result. updateSelectButton refreshes both button labels after
 * every load and selection change.
 */
package com.tormetia.leader.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.utils.PermissionsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactsPickerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
    /**
     * Result extra key; its value is the selection map's size when the import finishes.
     */
    public static final String SELECTED_CONTACTS = "selectedContacts";

    /**
     * Current filter text; onCreateLoader reads it each time the loader is restarted.
     */
    private String mSearchString = null;
    private ListView mContactsList;
    private ContactsPickerCursorAdapter mCursorAdapter;
    /**
     * Set from the import dialog just before ImportAsyncTask starts; the background loop reads it
     * to choose "customer" or "lead".
     */
    boolean asCustomers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts_picker);

        if (PermissionsManager.hasContactsPermissions(this) == false)
        {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
        }

        mContactsList = findViewById(android.R.id.list);

        // The adapter starts without a cursor, and the loader supplies one later; only
        // DISPLAY_NAME is bound, to text1.
        mCursorAdapter = new ContactsPickerCursorAdapter(this, R.layout.list_item_contacts_picker, null, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0);
        mContactsList.setAdapter(mCursorAdapter);

        mContactsList.setOnItemClickListener(this);

        // No cursor exists yet, so both counts are 0 and both buttons start disabled.
        updateSelectButton();

        //initiate query
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.options_contacts_picker, menu);

        SearchView searchView = (SearchView)menu.findItem(R.id.search_contacts).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning false leaves submit to the default handling; filtering already happens
                // on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Each change restarts loader 0, so onCreateLoader builds a new query from this
                // text and the previous load is discarded.
                mSearchString = newText;
                getSupportLoaderManager().restartLoader(0, null, ContactsPickerActivity.this);
                return true;
            }
        });

        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        //form selection query
        String selection = null;
        String[] selectionArgs = null;

        // A null or empty search leaves selection null, listing all contacts. Typing "an" gives
        // the argument "%an%", which matches names such as "Dana" or "Anne" because SQLite's LIKE
        // ignores ASCII case.
        if (!TextUtils.isEmpty(mSearchString))
        {
            selectionArgs = new String[]{"%" + mSearchString + "%"};
            // The selection is passed as a bound argument rather than concatenated into SQL, so
            // quotes in the search text need no escaping.
            selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
        }

        //run query
        return new CursorLoader(this, ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, selection, selectionArgs,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivered.
        mCursorAdapter.swapCursor(cursor);

        // The select-all count depends on the new cursor, so labels are refreshed after every
        // load.
        updateSelectButton();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // The adapter drops its reference before the loader closes the cursor.
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The list position is also the row index in the adapter's cursor, so the contact id is
        // read from that row.
        Cursor cursor = mCursorAdapter.getCursor();
        cursor.moveToPosition(position);
        long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

        // Toggles the selection: a null value marks a contact as selected but not yet imported.
        // The grey and white colors must match ContactsPickerCursorAdapter.bindView so recycled
        // rows stay consistent.
        if (mCursorAdapter.mSelectedContacts.containsKey(contactId) == false)
        {
            mCursorAdapter.mSelectedContacts.put(contactId, null);
            view.findViewById(R.id.rootLayout).setBackgroundColor(0xFFE9E9E9);
            updateSelectButton();
        }
        else
        {
            mCursorAdapter.mSelectedContacts.remove(contactId);
            view.findViewById(R.id.rootLayout).setBackgroundColor(0xFFffffff);
            updateSelectButton();
        }
    }

    private void updateSelectButton()
    {
        Button b = findViewById(R.id.button14);
        // Counts the whole selection, including contacts hidden by the current filter, because
        // filtering never clears the map.
        int selectedCount = mCursorAdapter.mSelectedContacts.size();
        b.setText(getString(R.string.contacts_picker_button_import, selectedCount));
        b.setEnabled(selectedCount > 0);

        b = findViewById(R.id.button13);
        // Select-all counts only the rows of the current, possibly filtered, cursor.
        int selectAllCount = mCursorAdapter.getCount();
        b.setText(getString(R.string.contacts_picker_button_select_all, selectAllCount));
        b.setEnabled(selectAllCount > 0);
    }

    public void onImportButtonClick(View v)
    {
        new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.import_to_customers), getString(R.string.import_to_leads)}, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Index 0 is the first dialog item, customers; any other choice imports as leads.
                asCustomers = which == 0;
                new ImportAsyncTask().execute();
            }
        }).show();
    }

    public void onSelectAllButtonClick(View v)
    {
        new SelectAllAsyncTask().execute();
    }

    @Override
    public void onBackPressed()
    {
        // Discarding is confirmed only when something is selected; both paths finish with
        // RESULT_CANCELED.
        if (mCursorAdapter.mSelectedContacts.size() > 0)
        {
            new AlertDialog.Builder(this).setTitle(R.string.contacts_picker_close_discard_message).setPositiveButton(R.string.contacts_picker_close_discard_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }).setNeutralButton(android.R.string.cancel, null).show();
        }
        else
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Adds every row of the current, possibly filtered, list to the selection. The rows are read
     * off the UI thread from a cursor of the task's own, on the loader's query, and the ids join
     * the selection on the UI thread at the end. Stop ends the loop after the current row; rows
     * already read are still selected.
     */
    private class SelectAllAsyncTask extends AsyncTask<Void, Integer, Void>
    {
        private ProgressDialog progressDialog;
        private Cursor contactsCursor;
        private CursorLoader contactsLoader;
        /**
         * Filled on the background thread and read in onPostExecute or onCancelled, which run on
         * the UI thread after doInBackground returns.
         */
        private ArrayList<Long> contactIds = new ArrayList<>();

        @Override
        protected Void doInBackground(Void[] params)
        {
            // Not the adapter's cursor: the adapter moves that one as it binds rows, and the loader
            // closes it when it reloads.
            contactsCursor = getContentResolver().query(contactsLoader.getUri(), contactsLoader.getProjection(), contactsLoader.getSelection(),
                    contactsLoader.getSelectionArgs(), contactsLoader.getSortOrder());
            // The index advances in the loop header together with moveToNext. Each row's id is
            // added before the cancel check, so the row being read when Stop is pressed is still
            // selected.
            int progressIndex = 0;
            for (contactsCursor.moveToFirst(); contactsCursor.isAfterLast() == false; contactsCursor.moveToNext(), ++progressIndex)
            {
                long contactId = contactsCursor.getLong(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                contactIds.add(contactId);

                if (isCancelled())
                {
                    break;
                }

                // Progress is the index of the row just read; with 50 rows the last value
                // published is 49.
                publishProgress(progressIndex);
            }
            contactsCursor.close();
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The loader is captured on the UI thread; the loop runs its query again.
            contactsLoader = (CursorLoader) getSupportLoaderManager().<Cursor>getLoader(0);

            progressDialog = new ProgressDialog(ContactsPickerActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(R.string.contacts_picker_selecting);
            progressDialog.setMessage(getString(R.string.progress_dialog_message));
            progressDialog.setIndeterminate(false);
            // The maximum is the adapter's count when the task starts; the task's own query can
            // return a different number if contacts change in between.
            progressDialog.setMax(mCursorAdapter.getCount());
            progressDialog.setCancelable(false);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.stop), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // cancel(false) does not interrupt the thread: the loop notices isCancelled,
                    // and onCancelled then runs instead of onPostExecute.
                    cancel(false);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);

            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // A contact already imported keeps its value.
            for (Long contactId : contactIds)
            {
                mCursorAdapter.mSelectedContacts.putIfAbsent(contactId, null);
            }
            // Invalidating makes the list rebind its rows, so bindView recolors the newly selected
            // ones.
            mCursorAdapter.notifyDataSetInvalidated();

            updateSelectButton();

            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled(Void aVoid)
        {
            super.onCancelled(aVoid);

            // Same merge as onPostExecute, so rows read before Stop stay selected.
            for (Long contactId : contactIds)
            {
                mCursorAdapter.mSelectedContacts.putIfAbsent(contactId, null);
            }
            mCursorAdapter.notifyDataSetInvalidated();

            updateSelectButton();
        }
    }

    private class ImportAsyncTask extends AsyncTask<Void, Integer, Void>
    {
        private ProgressDialog progressDialog;
        /**
         * Refers to the adapter's own map, not a copy. Importing therefore writes each Customer
         * back into the selection, and a later import skips those entries.
         */
        private HashMap<Long, Customer> results;
        PowerManager.WakeLock wakeLock;

        @Override
        protected Void doInBackground(Void[] params)
        {
            int progressIndex = 0;

            for (Map.Entry<Long, Customer> entry : results.entrySet())
            {
                // Entries that already hold a Customer are skipped but still advance the progress
                // count.
                if (entry.getValue() == null)
                {
                    // The Customer is built from the contact with the arguments "import" and
                    // either "customer" or "lead", chosen by asCustomers, then stored in the map
                    // and through DbHelper.
                    Customer cs = Customer.fromContact(ContactsPickerActivity.this, entry.getKey(), "import", asCustomers ? "customer" : "lead");
                    entry.setValue(cs);
                    DbHelper.getInstance(ContactsPickerActivity.this).addOrMergeCustomer(cs);
                }

                // The check comes after the current entry is stored, so Stop still completes that
                // contact.
                if (isCancelled())
                {
                    break;
                }

                publishProgress(progressIndex);

                ++progressIndex;
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // Adding the two flags gives the same value as OR-ing them, since they are distinct
            // bits. The lock keeps the screen on for the length of the import and is released in
            // onPostExecute or onCancelled.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK + PowerManager.ON_AFTER_RELEASE, "EasyLeads:ContactsImport");
            wakeLock.acquire();

            results = mCursorAdapter.mSelectedContacts;

            int count = results.size();
            // Logs the size of the whole selection, including entries that are already imported.
            Analytics.logEvent(ContactsPickerActivity.this, "Import From Contacts Start", Analytics.eventParams("Count", count));

            progressDialog = new ProgressDialog(ContactsPickerActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(R.string.contacts_picker_importing);
            progressDialog.setMessage(getString(R.string.progress_dialog_message));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(count);
            progressDialog.setCancelable(false);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.stop), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    cancel(false);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);

            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // The lock is released before the finishing check, so it is freed on that path too.
            wakeLock.release();

            // If the activity is already finishing, no result is set and the dialog is not
            // dismissed.
            if (isFinishing())
            {
                return;
            }

            progressDialog.dismiss();

            Intent result = new Intent();
            // Reports the total selection size, not just the contacts created in this run.
            result.putExtra(SELECTED_CONTACTS, results.size());
            setResult(Activity.RESULT_OK, result);
            finish();
        }

        @Override
        protected void onCancelled(Void aVoid)
        {
            super.onCancelled(aVoid);

            int count = results.size();
            // The abort event logs the selection size, not the number imported before Stop.
            Analytics.logEvent(ContactsPickerActivity.this, "Import From Contacts Abort", Analytics.eventParams("Count", count));

            wakeLock.release();
        }
    }
}
