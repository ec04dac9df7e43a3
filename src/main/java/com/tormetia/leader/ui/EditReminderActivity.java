/*
 * Edits a reminder through a working copy of its date. onCreate loads or creates the Reminder and
 * fills mDate and the title field. The picker dialogs change only mDate and set mEdited, and save
 * copies the title and mDate back before adding or updating through DbHelper. Back asks about
 * saving based on edited(), which combines mEdited with a comparison of the trimmed title against
 * the stored one.
 */
package com.tormetia.leader.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Reminder;
import com.tormetia.leader.utils.Utils;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Adds, edits or deletes one reminder. "reminderId" edits a stored reminder, "customerId" starts a
 * new one for that customer, and no extra starts a new one without a customer. A saved reminder
 * always has a date, because the lists read it.
 */
public class EditReminderActivity extends BaseActivity {

    public static final String FIELD_REMINDER_ID = "reminderId";
    public static final String FIELD_CUSTOMER_ID = "customerId";

    private EditText mInputTitle;
    private TextView mTextViewDate;
    private TextView mTextViewTime;
    private Reminder mReminder;
    /**
     * The date and time shown on screen. It is written to the reminder only on save.
     */
    private Calendar mDate = Calendar.getInstance();
    /**
     * Set by either picker even when the same value is picked again, because edited() has no
     * comparison of mDate against the stored date.
     */
    private boolean mEdited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_reminder);

        // views
        mInputTitle = findViewById(R.id.editTextTitle);
        mTextViewDate = findViewById(R.id.textViewDate);
        mTextViewTime = findViewById(R.id.textViewTime);

        // load, or start a new reminder for the customer if one is given
        long reminderId = getIntent().getLongExtra(FIELD_REMINDER_ID, -1);
        // A missing extra reads as -1. An id whose reminder is no longer stored closes the screen
        // before any view is touched.
        if (reminderId != -1) {
            mReminder = DbHelper.getInstance(this).getReminder(reminderId);
            if (mReminder == null) {
                finish();
                return;
            }
        } else {
            // Without a customer extra the id is 0, which the customer lookup below treats as no
            // customer because it only loads ids above 0.
            long customerId = getIntent().getLongExtra(FIELD_CUSTOMER_ID, 0);
            mReminder = new Reminder(customerId, null, null);
        }

        // A reminder without a date gets the next full hour.
        if (mReminder.date != null) {
            mDate.setTime(mReminder.date);
        } else {
            // Example: opened at 14:37, adding an hour gives 15:37 and clearing the minutes gives
            // 15:00. At 23:20 the add rolls into the next day, giving 00:00.
            mDate.add(Calendar.HOUR_OF_DAY, 1);
            mDate.set(Calendar.MINUTE, 0);
        }
        // Cleared in both branches, so the date written by save is always a whole minute.
        mDate.set(Calendar.SECOND, 0);
        mDate.set(Calendar.MILLISECOND, 0);

        // title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(isNew() ? R.string.button_new_reminder : R.string.title_edit_reminder);
        }

        // customer
        Customer customer = mReminder.customerId > 0 ? DbHelper.getInstance(this).getCustomer(mReminder.customerId) : null;
        if (customer != null) {
            ((TextView) findViewById(R.id.textViewCustomer)).setText(customer.getDisplayName(this));
        } else {
            findViewById(R.id.layoutCustomer).setVisibility(View.GONE);
        }

        // data
        mInputTitle.setText(mReminder.title);
        // Puts the cursor after the loaded title rather than at its start.
        mInputTitle.setSelection(mInputTitle.getText().length());
        findViewById(R.id.buttonDelete).setVisibility(isNew() ? View.GONE : View.VISIBLE);
        showDate();
    }

    private boolean isNew() {
        // This check picks the screen title, whether the delete button shows, and whether save
        // adds or updates.
        return mReminder.id == -1;
    }

    private void showDate() {
        mTextViewDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mDate.getTime()));
        mTextViewTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(mDate.getTime()));
    }

    private boolean edited() {
        // Both sides are compared after trimming the field, so adding only leading or trailing
        // spaces does not count as an edit.
        return mEdited || !TextUtils.equals(mInputTitle.getText().toString().trim(), mReminder.title);
    }

    private void save() {
        mReminder.title = mInputTitle.getText().toString().trim();
        // mDate's instant reaches the reminder only here; picker changes before this point live
        // only in mDate.
        mReminder.date = mDate.getTime();

        DbHelper db = DbHelper.getInstance(this);
        if (isNew()) {
            db.addReminder(mReminder);
        } else {
            db.updateReminder(mReminder);
        }
    }

    public void onDateClick(View view) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // set(year, month, day) leaves the hour and minute in mDate untouched. The month
                // is 0-based in both DatePickerDialog and Calendar, so it passes through
                // unchanged.
                mDate.set(year, month, day);
                mEdited = true;
                showDate();
            }
        }, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DATE)).show();
    }

    public void onTimeClick(View view) {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute change, so the date chosen earlier is kept.
                mDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mDate.set(Calendar.MINUTE, minute);
                mEdited = true;
                showDate();
            }
        }, mDate.get(Calendar.HOUR_OF_DAY), mDate.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(this)).show();
    }

    public void onDeleteButtonClick(View view) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.bottom_button_delete)
                .setTitle(R.string.prompt_delete_reminder_title)
                .setCancelable(true)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete button is hidden for new reminders, so this id is always one
                        // that was loaded from the database.
                        DbHelper.getInstance(EditReminderActivity.this).deleteReminder(mReminder.id);
                        finish();
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onBackPressed() {
        if (!edited()) {
            super.onBackPressed();

        } else {
            // Save writes through save() before closing; discard closes without writing. Both
            // paths end the activity.
            new Utils.DialogAskIfSaveChanges().setOnSaveChanges(new Runnable() {
                @Override
                public void run() {
                    save();
                    finish();
                }
            }).setOnDiscardChanges(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }).show(this);
        }
    }

    public void onOkButtonClick(View view) {
        // A new reminder is saved even when untouched, since OK asks for it.
        if (isNew() || edited()) {
            save();
        }
        finish();
    }

    public void onCancelButtonClick(View view) {
        finish();
    }
}
