/*
 * Shows one contact's detail screen and holds the status, archive and contact actions that it and
 * other screens share. loadData rebuilds the whole screen from the database on every onStart:
 * name, dimmed contact buttons, labels, notes, the first reminder, the first document and the
 * activity log. Menu items and buttons call public static helpers that take a Context and customer
 * ids. Most helpers ask for confirmation in an AlertDialog, write the change through Customer,
 * then run an optional done Runnable, which here either reloads the screen and menu or finishes
 * the activity. The status strings "lead", "customer", "hidden" and "notCustomer" decide which
 * menu items and whether the archive button appear. mCustomer, mReminders and mDocuments are
 * assigned only in loadData, and the menu and click handlers read them.
 */
package com.tormetia.leader.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.Data;
import com.tormetia.leader.db.DataAddress;
import com.tormetia.leader.db.DataEmail;
import com.tormetia.leader.db.DataPhoneNumber;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Document;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.db.Log;
import com.tormetia.leader.db.Reminder;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.tabs.DocumentsListFragment;
import com.tormetia.leader.utils.ContactsManager;
import com.tormetia.leader.utils.FragmentHostActivity;
import com.tormetia.leader.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManageCustomerActivity extends BaseActivity {

    /**
     * Intent extra key for the customer id. loadData reads it and editCustomer writes it. Other
     * helpers spell out "customerId" or use "customer_id", depending on the screen they start.
     */
    public static final String FIELD_CUSTOMER_ID = "customerId";

    /**
     * Reloaded from DbHelper on every onStart. onCreateOptionsMenu and every click handler
     * dereference it without a null check.
     */
    private Customer mCustomer;
    /**
     * Every reminder returned for the customer. Only index 0 is displayed, but onReminderClick
     * uses the size of the whole list to choose between adding a reminder and listing them.
     */
    private List<Reminder> mReminders;
    /**
     * Every document for the customer. Only index 0 is summarised on screen, and onQuotationClick
     * uses the size to choose between creating a quotation and opening the list.
     */
    private List<Document> mDocuments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_customer);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Zero elevation removes the action bar shadow.
            actionBar.setElevation(0);
        }

        final HorizontalScrollView scrollView = findViewById(R.id.scrollLabels);
        // Turns a tap on the horizontal label strip into onLabelsClick. Only onSingleTapUp acts;
        // the other callbacks do nothing and return false.
        final GestureDetector detector = new GestureDetector(this,
                new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // onLabelsClick ignores its View argument, so passing the scroll view is
                        // enough.
                        onLabelsClick(scrollView);
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }
                });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event is fed to the detector so it can spot a single tap. Returning false
                // lets the HorizontalScrollView still handle the same events and scroll normally.
                detector.onTouchEvent(event);
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading here rather than in onCreate refreshes the screen each time the user comes back
        // from an editor this screen started, such as the notes, labels or reminder screens.
        loadData();
    }

    private void loadData() {
        // A missing extra yields id 0, which is passed to getCustomer as is.
        long customerId = getIntent().getLongExtra(FIELD_CUSTOMER_ID, 0);
        mCustomer = DbHelper.getInstance(this).getCustomer(customerId);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar title is cleared because the name is shown in textViewName inside the
            // layout.
            actionBar.setTitle(null);
        }

        TextView textViewName = findViewById(R.id.textViewName);
        textViewName.setText(mCustomer.getDisplayName(this));

        // The archive toggle is shown only for status "customer": alpha 1 when archived, 0.4 when
        // not. The name block's end margin grows to 35 dp to leave room for the button; otherwise
        // it uses symmetric 20 dp margins.
        if (TextUtils.equals(mCustomer.getStatus(), "customer")) {
            findViewById(R.id.imageButtonDone).setVisibility(View.VISIBLE);
            findViewById(R.id.imageButtonDone).setAlpha(mCustomer.getIsArchived() ? 1 : (float)0.4);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)findViewById(R.id.layoutName).getLayoutParams();
            lp.setMarginStart(Utils.dp2px(this, 10));
            lp.setMarginEnd(Utils.dp2px(this, 35));
            findViewById(R.id.layoutName).setLayoutParams(lp);
        } else {
            findViewById(R.id.imageButtonDone).setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)findViewById(R.id.layoutName).getLayoutParams();
            lp.setMarginStart(Utils.dp2px(this, 20));
            lp.setMarginEnd(Utils.dp2px(this, 20));
            findViewById(R.id.layoutName).setLayoutParams(lp);
        }

        // The type strings select which kind of data rows to load. Here the lists are used only
        // for their sizes.
        List<Data> listPhones = mCustomer.getData(this, "com.tormetia.leader.item/phone");
        List<Data> listEmails = mCustomer.getData(this, "com.tormetia.leader.item/email");
        List<Data> listAddresses = mCustomer.getData(this, "com.tormetia.leader.item/address");

        // A button without matching data is dimmed to 0.6 but stays clickable; its handler then
        // shows a "no phone/email/address" toast.
        findViewById(R.id.layoutCall).setAlpha(listPhones.size() > 0 ? 1 : (float)0.6);
        findViewById(R.id.layoutMessage).setAlpha(listPhones.size() > 0 ? 1 : (float)0.6);
        findViewById(R.id.layoutEmail).setAlpha(listEmails.size() > 0 ? 1 : (float)0.6);
        findViewById(R.id.layoutNavigate).setAlpha(listAddresses.size() > 0 ? 1 : (float)0.6);

        // Refresh labels

        List<Label> labels = mCustomer.getLabels(this);
        LinearLayout layoutLabels = findViewById(R.id.layoutLabels);
        // Old label views must be removed first, because loadData runs on every onStart and would
        // otherwise append the labels again.
        layoutLabels.removeAllViews();

        // i ends equal to the number of labels and only decides whether the "no labels"
        // placeholder shows.
        int i = 0;
        int offset = Utils.dp2px(this, 2);
        for (Label label : labels) {
            TextView textViewLabel = new TextView(this);
            label.configureTextView(textViewLabel, false);
            layoutLabels.addView(textViewLabel);

            i++;
            // The params are read after addView, because LinearLayout assigns default
            // LinearLayout.LayoutParams on add. Before that the new TextView has none, and the
            // cast would fail.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textViewLabel.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            // offset is 2 dp, so each label gets 2 dp side margins and 20 dp above and below. At a
            // density of 2, offset is 4 px and the vertical margins are 40 px.
            layoutParams.setMargins(offset, offset * 10, offset, offset * 10);
            textViewLabel.setLayoutParams(layoutParams);
        }

        findViewById(R.id.textViewNoLabels).setVisibility(i == 0 ? View.VISIBLE : View.GONE);

        // Refresh notes

        findViewById(R.id.textViewNoNotes).setVisibility(TextUtils.isEmpty(mCustomer.getNotesString()) ? View.VISIBLE : View.GONE);
        TextView textViewNotes = findViewById(R.id.textViewNotes);
        textViewNotes.setText(Utils.fromHtml(mCustomer.getNotesHtml()));
        Utils.linkifyNotesTextView(this, textViewNotes);
        textViewNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNotesClick(v);
            }
        });

        // Refresh reminders

        TextView textViewNoReminder = findViewById(R.id.textViewNoReminder);
        TextView textViewReminderDate = findViewById(R.id.textViewReminderDate);
        TextView textViewReminderMessage = findViewById(R.id.textViewReminderMessage);
        TextView textViewReminderMore = findViewById(R.id.textViewReminderMore);

        Reminder reminder = null;

        // The first reminder the database returns is the one shown.
        mReminders = DbHelper.getInstance(this).getReminders(mCustomer.getId());
        if (mReminders.size() > 0) {
            reminder = mReminders.get(0);
        }

        // A completed first reminder is shown like no reminder. mReminders is still non-empty, so
        // tapping goes to the reminders list rather than adding a new one.
        if (reminder == null || reminder.completed) {
            textViewNoReminder.setVisibility(View.VISIBLE);
            textViewReminderDate.setVisibility(View.GONE);
            textViewReminderMessage.setVisibility(View.GONE);
            textViewReminderMore.setVisibility(View.GONE);
        } else {
            textViewNoReminder.setVisibility(View.GONE);
            textViewReminderDate.setVisibility(View.VISIBLE);
            textViewReminderMessage.setVisibility(TextUtils.isEmpty(reminder.title) ? View.GONE : View.VISIBLE);
            textViewReminderMore.setVisibility(View.VISIBLE);

            textViewReminderMessage.setText(reminder.title);
            // Times closer than two days are shown relatively at minute resolution. Older or
            // farther times switch to an abbreviated date and time.
            textViewReminderDate.setText(
                    DateUtils.getRelativeDateTimeString(this, reminder.date.getTime(),
                            DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, DateUtils.FORMAT_ABBREV_ALL).toString());

            // The past check is applied before the today check. A reminder at 09:00 viewed at
            // 10:00 the same day gets the alert color; one at 15:00 the same day gets the warning
            // color; one tomorrow gets the secondary color.
            boolean today = DateUtils.isToday(reminder.date.getTime());
            textViewReminderDate.setTextColor(ContextCompat.getColor(this, reminder.date.getTime() < new Date().getTime()
                    ? R.color.alertTextColor : (today ? R.color.warningTextColor : R.color.secondaryTextColor)));
        }

        // Refresh quotations

        TextView textViewAddQuotation = findViewById(R.id.textViewAddQuotation);
        TextView textViewQuotation1 = findViewById(R.id.textViewQuotation1);
        TextView textViewQuotation2 = findViewById(R.id.textViewQuotation2);
        TextView textViewQuotationMore = findViewById(R.id.textViewQuotationMore);

        // With documents present, the first one is summarised in two lines: its abbreviated date
        // plus the quotation title with its number, then the grand total string from
        // calculateGrandTotal.
        mDocuments = Document.getCustomerDocuments(this, mCustomer.getId());
        if (mDocuments.size() == 0) {
            textViewAddQuotation.setVisibility(View.VISIBLE);
            textViewQuotation1.setVisibility(View.GONE);
            textViewQuotation2.setVisibility(View.GONE);
            textViewQuotationMore.setVisibility(View.GONE);
        } else {
            textViewAddQuotation.setVisibility(View.GONE);
            textViewQuotation1.setVisibility(View.VISIBLE);
            textViewQuotation2.setVisibility(View.VISIBLE);
            textViewQuotationMore.setVisibility(View.VISIBLE);

            Document document = mDocuments.get(0);
            String date = DateUtils.formatDateTime(this, document.date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

            String line1 = date + ", " + getString(R.string.quotation_title, document.documentNumber);
            String line2 = document.calculateGrandTotal();

            textViewQuotation1.setText(line1);
            textViewQuotation2.setText(line2);
        }

        LinearLayout layoutLog = findViewById(R.id.log);
        // The log is also cleared before rebuilding, for the same repeated-onStart reason as the
        // labels.
        layoutLog.removeAllViews();

        for (Log log : DbHelper.getInstance(this).getLog(mCustomer.getId())) {
            // Inflated with no parent, so addView below gives each row the LinearLayout default
            // params.
            View logView = getLayoutInflater().inflate(R.layout.list_item_log, null);

            ImageView imageEventType = logView.findViewById(R.id.imageEventType);
            // Each log row shows an icon chosen from the log type and a relative timestamp using
            // the same two-day rule as the reminder.
            imageEventType.setImageResource(Log.imageResourceForLogType(log.type));

            TextView textViewDate = logView.findViewById(R.id.textViewDate);
            textViewDate.setText(
                    DateUtils.getRelativeDateTimeString(this, log.timestamp.getTime(),
                            DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, DateUtils.FORMAT_ABBREV_ALL).toString());

            layoutLog.addView(logView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_manage_customer, menu);

        // For "customer", the three lead actions are hidden and Move to leads stays. For any other
        // status, Move to leads is hidden and only one of Hide or Unhide stays: Unhide for
        // "hidden", Hide otherwise, including "notCustomer". Edit, share and delete are never
        // hidden here.
        if (TextUtils.equals(mCustomer.getStatus(), "customer")) {
            menu.findItem(R.id.actionAddCustomer).setVisible(false);
            menu.findItem(R.id.actionHide).setVisible(false);
            menu.findItem(R.id.actionUnhide).setVisible(false);
        } else {
            menu.findItem(R.id.actionMoveToLeads).setVisible(false);
            if (TextUtils.equals(mCustomer.getStatus(), "hidden")) {
                menu.findItem(R.id.actionHide).setVisible(false);
            } else {
                menu.findItem(R.id.actionUnhide).setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.actionAddCustomer:
                addCustomers(this, new long[] { mCustomer.getId() }, new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        // The status has changed, so the menu must be rebuilt to swap which items
                        // are visible.
                        invalidateOptionsMenu();
                    }
                });
                return true;

            case R.id.actionMoveToLeads:
                addLeads(this, new long[] { mCustomer.getId() }, new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        invalidateOptionsMenu();
                    }
                });
                return true;

            case R.id.actionEdit:
                editCustomer(this, mCustomer.getId());
                return true;

            case R.id.actionShare:
                shareCustomers(this, new long[] { mCustomer.getId() });
                // Share uses break rather than return true, so it falls through to
                // super.onOptionsItemSelected and returns that result.
                break;

            case R.id.actionHide:
                // Hide is offered to leads and to "notCustomer" entries. hideCustomers changes
                // only leads but runs done in either case, so this screen finishes even when the
                // status did not change.
                hideCustomers(this, new long[] { mCustomer.getId() }, new Runnable() {
                    @Override
                    public void run() {
                        // The customer is not displayed any more
                        finish();
                    }
                });
                return true;

            case R.id.actionUnhide:
                unhideCustomers(this, new long[] { mCustomer.getId() }, new Runnable() {
                    @Override
                    public void run() {
                        // The customer is not displayed any more
                        finish();
                    }
                });
                return true;

            case R.id.actionDelete:
                deleteCustomers(this, new long[] { mCustomer.getId() }, new Runnable() {
                    @Override
                    public void run() {
                        // The customer is not displayed any more
                        finish();
                    }
                });
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * For a customer, the button toggles archiving: unarchiving shows the first-time help unless
     * already seen, and archiving asks which archive option to use. For any other status, the
     * customer is promoted. Each path reloads the screen only after the change is confirmed.
     */
    public void onDoneClick(View view) {
        if (TextUtils.equals(mCustomer.getStatus(), "customer")) {
            if (mCustomer.getIsArchived()) {
                unarchiveCustomer(this, mCustomer.getId(), false, new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                });
            } else {
                archiveCustomer(this, mCustomer.getId(), new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                });
            }
        } else {
            addCustomers(this, new long[] { mCustomer.getId() }, new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            });
        }
    }

    public void onNameClick(View view) {
        editCustomer(this, mCustomer.getId());
    }

    public void onCallClick(View view) {
        callCustomer(this, mCustomer.getId());
    }

    public void onMessageClick(View view) {
        messageCustomers(this, new long[] { mCustomer.getId() });
    }

    public void onEmailClick(View view) {
        emailCustomers(this, new long[] { mCustomer.getId() });
    }

    public void onNavigateClick(View view) {
        navigateCustomer(this, mCustomer.getId());
    }

    public void onQuotationClick(View view) {
        if (mDocuments.size() == 0) {
            // mDocuments is the list loaded in the last loadData, so the choice reflects the state
            // at the last onStart.
            addQuotation(this, mCustomer.getId());
        } else {
            showQuotations(this, mCustomer.getId());
        }
    }

    public void onReminderClick(View view) {
        if (mReminders.size() == 0) {
            addReminder(this, mCustomer.getId());
        } else {
            showReminders(this, mCustomer.getId());
        }
    }

    public void onLabelsClick(View view) {
        editLabels(this, new long[] { mCustomer.getId() });
    }

    public void onNotesClick(View view) {
        // false is passed because this screen edits labels separately through editLabels.
        editNotes(this, mCustomer.getId(), false);
    }

    /**
     * "Delete" keeps the rows and only sets each id's status to "notCustomer". The title uses the
     * plural string with the count when more than one id is given, e.g. 3 ids gives the plural
     * title formatted with 3. Cancel leaves everything unchanged and does not run done.
     */
    public static void deleteCustomers(final Context context, final long[] customersIds, final Runnable done) {
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.bottom_button_delete)
                .setTitle(customersIds.length > 1
                        ? context.getString(R.string.prompt_delete_customers_title, customersIds.length)
                        : context.getString(R.string.prompt_delete_customer_title))
                .setMessage(R.string.prompt_delete_customer_message)
                .setCancelable(true)
                .setPositiveButton(R.string.action_delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for (long customerId : customersIds) {
                                    Customer.setStatus(context, customerId, "notCustomer");
                                }
                                if (done != null) {
                                    done.run();
                                }
                            }
                        }
                )
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The dialog title always shows the count of ids passed in, but on confirm only records whose
     * current status is "lead" become "hidden". Missing records and records with other statuses
     * are skipped, and done still runs.
     */
    public static void hideCustomers(final Context context, final long[] customersIds, final Runnable done) {
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.bottom_button_hide)
                .setTitle(context.getString(R.string.prompt_hide_items, customersIds.length))
                .setMessage(R.string.prompt_hide_items_message)
                .setCancelable(true)
                .setPositiveButton(R.string.action_hide,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for (long customerId : customersIds) {
                                    Customer customer = DbHelper.getInstance(context).getCustomer(customerId);
                                    if (customer != null && TextUtils.equals(customer.getStatus(), "lead")) {
                                        Customer.setStatus(context, customerId, "hidden");
                                    }
                                }
                                if (done != null) {
                                    done.run();
                                }
                            }
                        }
                )
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * No confirmation is asked. Every id is set to "lead" whatever its current status, then done
     * runs.
     */
    public static void unhideCustomers(final Context context, final long[] customersIds, final Runnable done) {
        for (long customerId : customersIds) {
            // Hidden -> Leads
            Customer.setStatus(context, customerId, "lead");
        }
        if (done != null) {
            done.run();
        }
    }

    public static void addCustomers(final Context context, final long[] customersIds, final Runnable done) {
        // The shared action icon is tinted with the accent color before it is used as the dialog
        // icon.
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.action_add_customer);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.colorAccent));

        new AlertDialog.Builder(context)
                .setIcon(drawable)
                .setTitle(context.getString(R.string.prompt_add_items, customersIds.length))
                .setCancelable(true)
                .setPositiveButton(R.string.action_add_customer,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for (long customerId : customersIds) {
                                    // Leads -> Customers
                                    Customer.setStatus(context, customerId, "customer");

                                    // The customer is re-read after setStatus so the object handed
                                    // to ContactsManager.syncWithContacts carries the new
                                    // "customer" status.
                                    Customer customer = DbHelper.getInstance(context).getCustomer(customerId);
                                    ContactsManager.syncWithContacts(context, customer, 0);
                                }
                                if (done != null) {
                                    done.run();
                                }
                            }
                        }
                )
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Demotes each id to "lead" and also clears its archived flag, so a customer archived before
     * demotion does not stay archived as a lead.
     */
    public static void addLeads(final Context context, final long[] customersIds, final Runnable done) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.action_move_to_leads);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.colorAccent));

        new AlertDialog.Builder(context)
                .setIcon(drawable)
                .setTitle(context.getString(R.string.prompt_move_to_leads, customersIds.length))
                .setCancelable(true)
                .setPositiveButton(R.string.action_move_to_leads,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for (long customerId : customersIds) {
                                    // Customers -> Leads
                                    Customer.setStatus(context, customerId, "lead");
                                    Customer.setIsArchived(context, customerId, false, false);
                                }
                                if (done != null) {
                                    done.run();
                                }
                            }
                        }
                )
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    public static void editCustomer(final Context context, long customerId) {
        Intent intent = new Intent(context, EditContactActivity.class);
        intent.putExtra(FIELD_CUSTOMER_ID, customerId);
        context.startActivity(intent);
    }

    public static void callCustomer(final Context context, final long customerId) {
        // Utils.selectData hands the chosen phone entry, or null, to the callback. The cast to
        // DataPhoneNumber holds because the list was filtered by the phone type. A null entry
        // gives the "no phone number" toast.
        Utils.selectData(context, null, Customer.getData(context, customerId, "com.tormetia.leader.item/phone"), new Utils.OnSelectDataCompleted() {
            @Override
            public void onSelectDataCompleted(Data data) {
                if (data != null) {
                    Intent intent = Utils.callPhoneIntent(context, ((DataPhoneNumber)data).getPhoneNumberE164());
                    if (intent != null) {
                        context.startActivity(intent);
                        // A successful contact attempt unarchives the customer with feedback
                        // suppressed, so no help dialog appears and no done runs. Nothing happens
                        // if the customer is not archived.
                        unarchiveCustomer(context, customerId, true, null);
                    }
                } else {
                    Toast.makeText(context, R.string.no_phone_number, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void navigateCustomer(final Context context, final long customerId) {
        Utils.selectData(context, null, Customer.getData(context, customerId, "com.tormetia.leader.item/address"), new Utils.OnSelectDataCompleted() {
            @Override
            public void onSelectDataCompleted(Data data) {
                String address = null;
                if (data != null) {
                    address = ((DataAddress)data).getAddress();
                }

                if (!TextUtils.isEmpty(address)) {
                    try {
                        // The address is URI-encoded into a geo query: "1 Main St" becomes
                        // "geo:0,0?q=1%20Main%20St". If no app handles it, a toast is shown
                        // instead of an exception.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(context, R.string.no_navigation_app, Toast.LENGTH_SHORT).show();
                    }
                    // The unarchive runs even when no navigation app was found, because it sits
                    // after the try/catch.
                    unarchiveCustomer(context, customerId, true, null);
                } else {
                    Toast.makeText(context, R.string.no_address, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void messageCustomers(final Context context, final long customersIds[]) {
        // More than one id composes one text in a dialog and sends it to each customer's default
        // number. Exactly one id opens the normal messaging intent for a chosen number. An empty
        // array does nothing.
        if (customersIds.length > 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.sms_multi_recipients, null);

            final TextView messageTextCredit = view.findViewById(R.id.messageTextCredit);
            final EditText messageText = view.findViewById(R.id.messageText);

            if (Prefs.getMultiMessageIncludeCredit(context)) {
                // The preview puts the credit on a new line; the text actually sent adds it after
                // a blank line.
                messageTextCredit.setText("\n" + Prefs.getSmsMultiCreditText(context));
                messageTextCredit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.prompt_remove_credit_message)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                // The preference is read back right after being
                                                // cleared. If it is still set, the change did not
                                                // take, so the upgrade screen opens and the credit
                                                // line stays visible.
                                                Prefs.setMultiMessageIncludeCredit(context, false);
                                                if (Prefs.getMultiMessageIncludeCredit(context)) {
                                                    Intent intent = new Intent(context, UpgradeToProActivity.class);
                                                    intent.putExtra("reasonCode", "Remove Credit");
                                                    context.startActivity(intent);
                                                }
                                                messageTextCredit.setVisibility(Prefs.getMultiMessageIncludeCredit(context) ? View.VISIBLE : View.GONE);
                                            }
                                        }
                                )
                                .setNeutralButton(android.R.string.no, null)
                                .show();
                    }
                });
            } else {
                messageTextCredit.setVisibility(View.GONE);
            }

            // Not cancelable, so Back or an outside tap does not dismiss it; the user must pick
            // Send or Cancel.
            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setView(view)
                    .setPositiveButton(context.getString(R.string.prompt_message_multiple_action_send, customersIds.length),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String text = messageText.getText().toString().trim();
                                    // Text that is blank after trimming sends nothing, although
                                    // the positive button still closes the dialog.
                                    if (!TextUtils.isEmpty(text)) {
                                        if (Prefs.getMultiMessageIncludeCredit(context)) {
                                            text += "\n\n" + Prefs.getSmsMultiCreditText(context);
                                        }

                                        List<String> recipients = new ArrayList<String>();
                                        for (long customerId : customersIds) {
                                            // Customers without a default E.164 number are
                                            // skipped. The toast still reports
                                            // customersIds.length, so with 5 selected and 2
                                            // lacking numbers, 3 messages go out and the toast
                                            // says 5.
                                            String phoneNumber = Customer.getDefaultPhoneNumberE164(context, customerId);
                                            if (!TextUtils.isEmpty(phoneNumber)) {
                                                recipients.add(phoneNumber);
                                            }
                                        }
                                        // Messages go out through the SIM subscription stored as
                                        // the default in Prefs.
                                        Utils.sendMultipleSMS(context, Prefs.getSimCardsDefaultSimSubscriptionId(context), recipients, text);
                                        Toast.makeText(context, context.getString(R.string.prompt_message_multiple_action_sent, customersIds.length),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                    )
                    .setNeutralButton(android.R.string.cancel, null)
                    .create();
            // Focus and the visible soft-input mode are set on the created dialog before show, so
            // the keyboard opens with it. getWindow is available only after create.
            messageText.requestFocus();
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.show();
        }

        else if (customersIds.length == 1) {
            final long customerId = customersIds[0];
            Utils.selectData(context, null, Customer.getData(context, customerId, "com.tormetia.leader.item/phone"), new Utils.OnSelectDataCompleted() {
                @Override
                public void onSelectDataCompleted(Data data) {
                    String phoneNumber = null;
                    if (data != null) {
                        phoneNumber = ((DataPhoneNumber) data).getPhoneNumberE164();
                    }

                    if (!TextUtils.isEmpty(phoneNumber)) {
                        // Only the phone number is filled in, so Utils.sendMessageOrEmailIntent
                        // builds a message intent with no email fields, subject or body.
                        Intent intent = Utils.sendMessageOrEmailIntent(context, phoneNumber, null, null, null, null, null, null);
                        if (intent != null) {
                            context.startActivity(intent);
                            unarchiveCustomer(context, customerId, true, null);
                        }
                    } else {
                        Toast.makeText(context, R.string.no_phone_number, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public static void emailCustomers(final Context context, long[] customersIds) {
        if (customersIds.length > 1) {
            String recipients = "";
            for (long customerId : customersIds) {
                String defaultEmail = Customer.getDefaultEmail(context, customerId);
                if (!TextUtils.isEmpty(defaultEmail)) {
                    recipients += defaultEmail.trim() + ",";
                }
            }
            if (recipients.length() > 0) {
                recipients = recipients.substring(0, recipients.length() - 1);
            }

            Intent mailtoIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:?bcc=" + recipients));
            context.startActivity(mailtoIntent);
        }
        else if (customersIds.length == 1) {
            final long customerId = customersIds[0];
            Utils.selectData(context, null, Customer.getData(context, customerId, "com.tormetia.leader.item/email"), new Utils.OnSelectDataCompleted() {
                @Override
                public void onSelectDataCompleted(Data data) {
                    String email = null;
                    if (data != null) {
                        email = ((DataEmail)data).getEmail();
                    }

                    if (!TextUtils.isEmpty(email)) {
                        // Uri.fromParts builds a mailto URI for the single chosen address, and the
                        // chooser always lets the user pick the mail app, with no chooser title.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
                        context.startActivity(Intent.createChooser(intent, null));
                        unarchiveCustomer(context, customerId, true, null);
                    } else {
                        Toast.makeText(context, R.string.no_email, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public static void shareCustomers(final Context context, final long[] customerIds) {
        Intent exportIntent = new Intent(context, FileExportActivity.class);
        // The whole id array is passed to FileExportActivity under "paramCustomerIds".
        exportIntent.putExtra("paramCustomerIds", customerIds);
        context.startActivity(exportIntent);
    }

    /**
     * Returns without running done if the customer is missing or already archived. On the first
     * use, an explanation dialog comes first; its confirm button records that it was shown and
     * then opens the archive prompt.
     */
    public static void archiveCustomer(final Context context, final long customerId, final Runnable done) {
        final Customer customer = DbHelper.getInstance(context).getCustomer(customerId);
        if (customer == null) {
            return;
        }
        if (customer.getIsArchived()) {
            return;
        }

        final Runnable showArchivePrompt = new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.archive_prompt, customer.getDisplayName(context)))
                        .setCancelable(true)
                        .setPositiveButton(R.string.archive_prompt_yes,
                                new DialogInterface.OnClickListener() {
                                    // The yes and no answers both archive; they differ only in the
                                    // last argument to setIsArchived. Cancel leaves the customer
                                    // unchanged and does not run done.
                                    public void onClick(DialogInterface dialog, int which) {
                                        customer.setIsArchived(context, true, true);
                                        if (done != null) {
                                            done.run();
                                        }
                                    }
                                }
                        )
                        .setNegativeButton(R.string.archive_prompt_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        customer.setIsArchived(context, true, false);
                                        if (done != null) {
                                            done.run();
                                        }
                                    }
                                }
                        )
                        .setNeutralButton(android.R.string.cancel, null)
                        .show();
            }
        };

        if (!Prefs.getShowedArchiveAction(context)) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.archive_help)
                    .setCancelable(true)
                    .setPositiveButton(R.string.bottom_button_archive,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Prefs.setShowedArchiveAction(context, true);
                                    showArchivePrompt.run();
                                }
                            }
                    )
                    .setNeutralButton(android.R.string.cancel, null).show();
        } else {
            showArchivePrompt.run();
        }
    }

    /**
     * Returns without running done if the customer is missing or not archived. With
     * suppressUserFeedback set, or once the help was confirmed before, it unarchives at once;
     * otherwise a one-time help dialog must be confirmed first, and cancelling it skips both the
     * unarchive and done.
     */
    public static void unarchiveCustomer(final Context context, final long customerId, boolean suppressUserFeedback, final Runnable done) {
        final Customer customer = DbHelper.getInstance(context).getCustomer(customerId);
        if (customer == null) {
            return;
        }
        if (!customer.getIsArchived()) {
            return;
        }

        final Runnable performUnarchive = new Runnable() {
            @Override
            public void run() {
                customer.setIsArchived(context, false, false);
                if (done != null) {
                    done.run();
                }
            }
        };

        // The contact helpers pass true here, so a call, message, email or navigation never opens
        // a dialog on top of the app it launched.
        if (suppressUserFeedback || Prefs.getShowedUnarchiveAction(context)) {
            performUnarchive.run();
        } else {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.unarchive_help)
                    .setCancelable(true)
                    .setPositiveButton(R.string.bottom_button_unarchive,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Prefs.setShowedUnarchiveAction(context, true);
                                    performUnarchive.run();
                                }
                            }
                    )
                    .setNeutralButton(android.R.string.cancel, null).show();
        }
    }

    public static void addQuotation(final Context context, final long customerId) {
        Intent intent = new Intent(context, QuotationCreateActivity.class);
        // QuotationCreateActivity receives the customer id under "customer_id" to start a new
        // quotation.
        intent.putExtra("customer_id", customerId);
        context.startActivity(intent);
    }

    public static void editQuotation(final Context context, final Document document) {
        Intent intent;
        // A "draft" document reopens in the creation screen for more editing. Any other status
        // opens the read-only preview. Both get the id under "quotation_id".
        if (TextUtils.equals(document.status, "draft")) {
            intent = new Intent(context, QuotationCreateActivity.class);
            intent.putExtra("quotation_id", document.getId());
        } else {
            intent = new Intent(context, QuotationPreviewActivity.class);
            intent.putExtra("quotation_id", document.getId());
        }
        context.startActivity(intent);
    }

    public static void showQuotations(final Context context, final long customerId) {
        // The documents list is a fragment, so it opens inside FragmentHostActivity with the
        // customer id as an extra.
        Intent intent = FragmentHostActivity.getStartIntent(context, DocumentsListFragment.class);
        intent.putExtra("customerId", customerId);
        context.startActivity(intent);
    }

    public static void addReminder(final Context context, final long customerId) {
        // A new reminder is started with "customerId", while editReminder passes "reminderId".
        // EditReminderActivity receives exactly one of these two keys from this class.
        Intent intent = new Intent(context, EditReminderActivity.class);
        intent.putExtra("customerId", customerId);
        context.startActivity(intent);
    }

    public static void editReminder(final Context context, long reminderId) {
        Intent intent = new Intent(context, EditReminderActivity.class);
        intent.putExtra("reminderId", reminderId);
        context.startActivity(intent);
    }

    public static void showReminders(final Context context, final long customerId) {
        // RemindersActivity receives the customer id under "customer_id".
        Intent intent = new Intent(context, RemindersActivity.class);
        intent.putExtra("customer_id", customerId);
        context.startActivity(intent);
    }

    public static void editLabels(final Context context, final long[] customersIds) {
        Intent intent = new Intent(context, EditCustomerLabelsActivity.class);
        // The label editor receives the whole id array, so the same screen serves one or many
        // customers.
        intent.putExtra("customersIds", customersIds);
        context.startActivity(intent);
    }

    public static void editNotes(final Context context, long customerId, boolean includeLabels) {
        Intent notesIntent = new Intent(context, EditNotesActivity.class);
        notesIntent.putExtra("customerId", customerId);
        // includeLabels is forwarded unchanged as an extra; this screen always passes false.
        notesIntent.putExtra("includeLabels", includeLabels);
        context.startActivity(notesIntent);
    }
}
