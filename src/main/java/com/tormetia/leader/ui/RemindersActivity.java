/*
 * Lists the reminders of one customer, whose id is passed in the intent. onCreate loads the
 * customer and closes the screen if the id is absent or unknown. onStart rebuilds the list each
 * time, so reminders added or edited in other screens appear on return. Each row shows the title,
 * a relative date coloured by state, and a checkbox that saves completion at once; tapping a row
 * opens the reminder for editing.
 */
package com.tormetia.leader.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Reminder;

import java.util.Date;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class RemindersActivity extends BaseActivity {

    /**
     * Intent extra key for the customer id; -1 stands for absent, and the screen then closes.
     */
    public static final String FIELD_CUSTOMER_ID = "customer_id";

    private Customer mCustomer;

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminders);

        long customerID = getIntent().getLongExtra(FIELD_CUSTOMER_ID, -1);
        if (customerID != -1) {
            mCustomer = DbHelper.getInstance(this).getCustomer(customerID);
        }

        if (mCustomer == null) {
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_reminders, mCustomer.getDisplayName(this)));
        }
        mListView = findViewById(R.id.listView);
    }

    @Override
    protected void onStart() {
        super.onStart();

        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_reminders_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.add:
                // The new reminder shows up after returning here, because onStart reloads the
                // list.
                ManageCustomerActivity.addReminder(this, mCustomer.getId());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadData() {
        // Fetched once per loadData and shared by the adapter and the click listener, so positions
        // in both refer to the same list.
        final List<Reminder> reminders = DbHelper.getInstance(this).getReminders(mCustomer.getId());
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return reminders.size();
            }

            @Override
            public Object getItem(int i) {
                return reminders.get(i);
            }

            @Override
            public long getItemId(int i) {
                // Every id is 0; the click listener uses the position instead.
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A new view is inflated for every row, ignoring the recycled view, so each row's
                // listeners are bound fresh.
                view = getLayoutInflater().inflate(R.layout.list_item_reminder, null);
                final Reminder reminder = reminders.get(i);

                final boolean isToday = DateUtils.isToday(reminder.date.getTime());
                // isPast and isToday are computed when the row is bound and are not refreshed
                // while the list stays open.
                final boolean isPast = (reminder.date.getTime() < new Date().getTime());
                // Uses minute resolution; times more than two days away are shown as a date
                // instead of a relative phrase.
                String reminderDate = DateUtils.getRelativeDateTimeString(RemindersActivity.this,
                        reminder.date.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.DAY_IN_MILLIS * 2,
                        DateUtils.FORMAT_ABBREV_ALL).toString();

                final int colorStrikethrough = ContextCompat.getColor(RemindersActivity.this, R.color.trietryTextColor);
                final int colorPrimary = ContextCompat.getColor(RemindersActivity.this, R.color.primaryTextColor);
                final int colorSecondary = ContextCompat.getColor(RemindersActivity.this, R.color.secondaryTextColor);
                final int colorAlert = ContextCompat.getColor(RemindersActivity.this, R.color.alertTextColor);
                final int colorWarning = ContextCompat.getColor(RemindersActivity.this, R.color.warningTextColor);

                final TextView textViewTitle = view.findViewById(R.id.textView8);
                textViewTitle.setText(reminder.title);
                textViewTitle.setTextColor(reminder.completed ? colorStrikethrough : colorPrimary);
                textViewTitle.setVisibility(TextUtils.isEmpty(reminder.title) ? View.GONE : View.VISIBLE);
                final TextView textViewDate = view.findViewById(R.id.textView41);
                textViewDate.setText(reminderDate);
                // Colour priority: completed, then past (alert), then today (warning), then
                // secondary. A reminder earlier today therefore shows the alert colour.
                textViewDate.setTextColor(reminder.completed
                        ? colorStrikethrough
                        : isPast ? colorAlert : isToday ? colorWarning : colorSecondary);

                final CheckBox checkBox = view.findViewById(R.id.checkBox2);
                // The old listener is cleared before setting the initial state, so binding a row
                // writes nothing to the database.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setVisibility(View.INVISIBLE);
                checkBox.setChecked(reminder.completed);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean completed) {
                        reminder.completed = completed;

                        textViewTitle.setTextColor(reminder.completed ? colorStrikethrough : colorPrimary);
                        textViewDate.setTextColor(reminder.completed
                                ? colorStrikethrough
                                : isPast ? colorAlert : isToday ? colorWarning : colorSecondary);
                        DbHelper.getInstance(RemindersActivity.this).updateReminder(reminder);
                    }
                });

                view.findViewById(R.id.checkBoxLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping anywhere in the checkbox area flips the box, and the change goes
                        // through the listener above.
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });

                return view;
            }
        };

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Reminder reminder = reminders.get(i);
                // Opens the reminder by its id; the list reloads in onStart when the user returns.
                ManageCustomerActivity.editReminder(RemindersActivity.this, reminder.id);
            }
        });

        mListView.setAdapter(adapter);
    }
}
