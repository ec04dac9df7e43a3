/*
 * Lets the user create or edit one customer or lead: its name, its company, and lists of phone
 * numbers, emails, postal addresses and dated events. onCreate loads the record named by the
 * intent extras and builds one row per stored item through addData. Each row's listeners change
 * that row's Data object in place, and the object is kept both in a per-kind list and as a view in
 * a matching layout. save() finds or creates the record and reconciles each list against the
 * stored items by updating, deleting and then adding, before syncing with the device contacts. The
 * back and OK handlers use edited(), which combines a field comparison with the mEdited flag, to
 * decide whether to skip saving, prompt or save.
 */
package com.tormetia.leader.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.Data;
import com.tormetia.leader.db.DataAddress;
import com.tormetia.leader.db.DataEmail;
import com.tormetia.leader.db.DataEvent;
import com.tormetia.leader.db.DataPhoneNumber;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.ContactsManager;
import com.tormetia.leader.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditContactActivity extends BaseActivity {
    /**
     * Intent extra holding the record id; when it is absent or 0, no lookup is done and the screen
     * starts as a new record.
     */
    public static final String FIELD_CUSTOMER_ID = "customerId";
    /**
     * Intent extra choosing "lead" or "customer" status for a newly created record; for an
     * existing record, the title and hint use its stored status instead.
     */
    public static final String FIELD_AS_LEAD = "asLead";

    boolean mAsLead = false;
    private Customer mCustomer;

    private EditText mInputName;
    private EditText mInputCompany;

    private LinearLayout mLayoutPhoneNumbers;
    private LinearLayout mLayoutEmails;
    private LinearLayout mLayoutAddresses;
    private LinearLayout mLayoutEvents;

    /**
     * These lists hold the same objects that are shown as rows, so the delete button must remove
     * an item from both the layout and its list, and save() reads only these lists.
     */
    private List<DataPhoneNumber> mPhoneNumbers = new ArrayList<>();
    private List<DataEmail> mEmails = new ArrayList<>();
    private List<DataAddress> mAddresses = new ArrayList<>();
    private List<DataEvent> mEvents = new ArrayList<>();

    /**
     * Set by any label choice, row deletion, date pick or keystroke in a row; edited() falls back
     * to it when the name and company match what is stored.
     */
    private boolean mEdited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resizes the window when the soft keyboard opens, so the lower rows and the field being
        // edited can still be scrolled into view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_contact);

        mInputName = findViewById(R.id.editTextName);
        mInputCompany = findViewById(R.id.editTextCompany);

        mLayoutPhoneNumbers = findViewById(R.id.layoutPhoneNumbers);
        mLayoutEmails = findViewById(R.id.layoutEmails);
        mLayoutAddresses = findViewById(R.id.layoutAddresses);
        mLayoutEvents = findViewById(R.id.layoutEvents);

        mAsLead = getIntent().getBooleanExtra(FIELD_AS_LEAD, false);

        long customerId = getIntent().getLongExtra(FIELD_CUSTOMER_ID, 0) ;
        // With no id, mCustomer stays null and save() later treats the screen as a new record; it
        // also stays null if getCustomer finds nothing for the id.
        if (customerId != 0) {
            mCustomer = DbHelper.getInstance(this).getCustomer(customerId);
        }

        if (mCustomer != null) {
            mInputName.setText(mCustomer.getName());
            mInputCompany.setText(mCustomer.getCompany());
        }

        // Rows are added with focus false, so no keyboard or date picker opens while loading, and
        // dated events go straight into mEvents.
        for (Data data : Customer.getData(this, customerId, "com.tormetia.leader.item/phone")) {
            addData(data, false);
        }

        for (Data data : Customer.getData(this, customerId, "com.tormetia.leader.item/email")) {
            addData(data, false);
        }

        for (Data data : Customer.getData(this, customerId, "com.tormetia.leader.item/address")) {
            addData(data, false);
        }

        for (Data data : Customer.getData(this, customerId, "com.tormetia.leader.item/contact_event")) {
            addData(data, false);
        }

        ActionBar actionBar = getSupportActionBar();
        // New records get an "add" title and hint; existing ones show their display name in the
        // title and pick the wording from their stored status.
        if (mCustomer == null) {
            if (actionBar != null) actionBar.setTitle(mAsLead ? R.string.menu_add_lead : R.string.menu_add_customer);
            mInputName.setHint(mAsLead ? R.string.lead_name : R.string.customer_name);
        }
        else {
            if (actionBar != null) actionBar.setTitle(getString(TextUtils.equals(mCustomer.getStatus(), "lead") ?
                    R.string.title_edit_contact_lead : R.string.title_edit_contact_customer, mCustomer.getDisplayName(this)));
            mInputName.setHint(TextUtils.equals(mCustomer.getStatus(), "lead") ? R.string.lead_name : R.string.customer_name);
        }

        // Focuses the name only when it is empty, so opening an already named record does not jump
        // to the name field.
        if (mInputName.getText().length() == 0) {
            mInputName.requestFocus();
        }
    }

    /**
     * Exactly one of the four typed locals is non-null for a phone, email or address; every
     * listener below checks phone, then email, then address, and handles the event in its final
     * else. focus is true only for rows created by the add buttons.
     */
    private void addData(Data data, boolean focus) {
        DataPhoneNumber phone = data instanceof DataPhoneNumber ? (DataPhoneNumber)data : null;
        DataEmail email = data instanceof DataEmail ? (DataEmail)data : null;
        DataAddress address = data instanceof DataAddress ? (DataAddress)data : null;
        DataEvent event = data instanceof DataEvent ? (DataEvent)data : null;

        LayoutInflater inflater = getLayoutInflater();
        final View dataItem = inflater.inflate(R.layout.data_item, null);
        final TextView textViewLabel = dataItem.findViewById(R.id.label);
        final EditText text = dataItem.findViewById(R.id.editTextData);
        final TextView textViewValue = dataItem.findViewById(R.id.textViewData);
        ImageButton btnDelete = dataItem.findViewById(R.id.delete);
        View textViewDefault = dataItem.findViewById(R.id.textViewDefault);
        // The default marker is shown only for items flagged primary.
        textViewDefault.setVisibility(data.isPrimary ? View.VISIBLE : View.GONE);

        // In right-to-left layouts, the label arrow image is swapped so it points the other way.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            ImageView labelImage = dataItem.findViewById(R.id.labelImage);
            labelImage.setImageResource(R.drawable.label_arrow_left);
        }

        View labelLayout = dataItem.findViewById(R.id.labelLayout);
        labelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the label menu marks the screen as edited even if the user then
                // dismisses it without choosing.
                mEdited = true;

                final String[] dataTypes;
                String[] dataTitles;

                if (phone != null) {
                    // The last entry in each type array must be "custom", because the item handler
                    // treats index length - 1 as custom; for phones that is index 5 of 6, for
                    // addresses index 3 of 4.
                    dataTypes = new String[]{"home", "mobile", "work", "fax", "other", "custom"};
                    dataTitles = new String[dataTypes.length];
                    for (int i = 0; i < dataTypes.length; i++) dataTitles[i] = DataPhoneNumber.typeToString(EditContactActivity.this, dataTypes[i]);
                }
                else if (email != null) {
                    dataTypes = new String[]{"home", "work", "other", "mobile", "custom"};
                    dataTitles = new String[dataTypes.length];
                    for (int i = 0; i < dataTypes.length; i++) dataTitles[i] = DataEmail.typeToString(EditContactActivity.this, dataTypes[i]);
                }
                else if (address != null) {
                    dataTypes = new String[]{"home", "work", "other", "custom"};
                    dataTitles = new String[dataTypes.length];
                    for (int i = 0; i < dataTypes.length; i++) dataTitles[i] = DataAddress.typeToString(EditContactActivity.this, dataTypes[i]);
                }
                else {
                    dataTypes = new String[]{"anniversary", "birthday", "other", "custom"};
                    dataTitles = new String[dataTypes.length];
                    for (int i = 0; i < dataTypes.length; i++) dataTitles[i] = DataEvent.typeToString(EditContactActivity.this, dataTypes[i]);
                }

                new AlertDialog.Builder(EditContactActivity.this)
                        .setItems(dataTitles, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing the last entry opens a second dialog to type the label;
                                // any other choice applies its type at once with an empty label.
                                if (which == dataTypes.length - 1 /* custom */) {
                                    final EditText input = new EditText(EditContactActivity.this);
                                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                                    int padding = Utils.dp2px(EditContactActivity.this, 20);
                                    input.setPadding(padding, padding, padding, padding);
                                    input.requestFocus();

                                    Dialog customLabelDialog = new AlertDialog.Builder(EditContactActivity.this)
                                            .setTitle(R.string.custom_label_name)
                                            .setView(input)
                                            .setNeutralButton(android.R.string.cancel, null)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface customDialog, int button) {
                                                    // The type stored is dataTypes[which], which is
                                                    // "custom", and the typed text becomes the label; an
                                                    // empty entry is passed through unchanged.
                                                    String customLabel = input.getText().toString();

                                                    if (phone != null) {
                                                        // The phone is rewritten with its own current
                                                        // display number, so only the type and label change,
                                                        // and the default SIM subscription id is supplied
                                                        // again on every rewrite.
                                                        phone.setPhoneNumberForDisplay(EditContactActivity.this, Prefs.getSimCardsDefaultSimSubscriptionId(EditContactActivity.this), phone.getPhoneNumberForDisplay(), dataTypes[which], customLabel);
                                                        textViewLabel.setText(phone.getTypeLabel(EditContactActivity.this));
                                                    } else if (email != null) {
                                                        email.setEmail(EditContactActivity.this, email.getEmail(), dataTypes[which], customLabel);
                                                        textViewLabel.setText(email.getTypeLabel(EditContactActivity.this));
                                                    } else if (address != null) {
                                                        address.setAddress(EditContactActivity.this, address.getAddress(), dataTypes[which], customLabel);
                                                        textViewLabel.setText(address.getTypeLabel(EditContactActivity.this));
                                                    } else {
                                                        event.setEvent(EditContactActivity.this, event.getDate(), dataTypes[which], customLabel);
                                                        textViewLabel.setText(event.getTypeLabel(EditContactActivity.this));
                                                    }
                                                }
                                            }).create();
                                    // Asks for the keyboard to be visible as the custom-label
                                    // dialog opens, so the user can type without tapping the field
                                    // first.
                                    customLabelDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    customLabelDialog.show();
                                }
                                else {
                                    // A preset type clears any earlier custom label by passing an
                                    // empty string.
                                    if (phone != null) {
                                        phone.setPhoneNumberForDisplay(EditContactActivity.this, Prefs.getSimCardsDefaultSimSubscriptionId(EditContactActivity.this), phone.getPhoneNumberForDisplay(), dataTypes[which], "");
                                        textViewLabel.setText(phone.getTypeLabel(EditContactActivity.this));
                                    }
                                    else if (email != null) {
                                        email.setEmail(EditContactActivity.this, email.getEmail(), dataTypes[which], "");
                                        textViewLabel.setText(email.getTypeLabel(EditContactActivity.this));
                                    }
                                    else if (address != null) {
                                        address.setAddress(EditContactActivity.this, address.getAddress(), dataTypes[which], "");
                                        textViewLabel.setText(address.getTypeLabel(EditContactActivity.this));
                                    }
                                    else {
                                        event.setEvent(EditContactActivity.this, event.getDate(), dataTypes[which], "");
                                        textViewLabel.setText(event.getTypeLabel(EditContactActivity.this));
                                    }
                                }
                            }
                        }).show();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the object from its list is what causes deletion: save() then finds no
                // entry for that stored id and deletes it from the database.
                mEdited = true;

                if (phone != null) {
                    mLayoutPhoneNumbers.removeView(dataItem);
                    mPhoneNumbers.remove(phone);
                }
                else if (email != null) {
                    mLayoutEmails.removeView(dataItem);
                    mEmails.remove(email);
                }
                else if (address != null) {
                    mLayoutAddresses.removeView(dataItem);
                    mAddresses.remove(address);
                }
                else {
                    mLayoutEvents.removeView(dataItem);
                    mEvents.remove(event);
                }
            }
        });

        // The phone goes into its list and layout before its fields are filled; its value is
        // edited in the text field, and the date view is hidden.
        if (phone != null) {
            mPhoneNumbers.add(phone);
            mLayoutPhoneNumbers.addView(dataItem);

            textViewLabel.setText(phone.getTypeLabel(this));
            textViewValue.setVisibility(View.GONE);
            text.setText(phone.getPhoneNumberForDisplay());
            text.setHint(R.string.phone_number);
            text.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else if (email != null) {
            mEmails.add(email);
            mLayoutEmails.addView(dataItem);

            textViewLabel.setText(email.getTypeLabel(this));
            textViewValue.setVisibility(View.GONE);
            text.setText(email.getEmail());
            text.setHint(R.string.email);
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        else if (address != null) {
            mAddresses.add(address);
            mLayoutAddresses.addView(dataItem);

            textViewLabel.setText(address.getTypeLabel(this));
            textViewValue.setVisibility(View.GONE);
            text.setText(address.getAddress());
            text.setHint(R.string.address);
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        }
        else {
            // a new event is only added once a date has been picked
            if (!focus) {
                // Stored events loaded with focus false go into the list and layout here, while
                // new events wait for onDateSet.
                mEvents.add(event);
                mLayoutEvents.addView(dataItem);
            }

            textViewLabel.setText(event.getTypeLabel(this));
            // Events have no text field; the date is shown in textViewValue and is changed by
            // tapping it to open a date picker.
            text.setVisibility(View.GONE);
            Date date = event.getDate();
            if (date != null) {
                DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                textViewValue.setText(format.format(date));
            }
            textViewValue.setHint(R.string.date);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker starts on the event's current date, or on today when the event
                    // has no date yet.
                    Calendar cdate = Calendar.getInstance();
                    if (event.getDate() != null) {
                        cdate.setTime(event.getDate());
                    }

                    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                        // the callback received when the user "sets" the date in the dialog
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            // DatePicker months are 0-based like Calendar's, so they pass straight
                            // into set; the time and milliseconds are zeroed, which stores
                            // midnight local time on the chosen day.
                            mEdited = true;

                            Calendar selectedDate = Calendar.getInstance();
                            selectedDate.set(year, month, day, 0, 0, 0);
                            selectedDate.set(Calendar.MILLISECOND, 0);

                            // Only the date changes here; the event keeps its current type and
                            // label.
                            event.setEvent(EditContactActivity.this, selectedDate.getTime(), event.getType(), event.getLabel());

                            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                            textViewValue.setText(format.format(selectedDate.getTime()));

                            // The contains check keeps a re-picked event from being added twice.
                            // For a new event this is the first point it enters the list and
                            // layout, so cancelling the first picker leaves no row at all.
                            if (!mEvents.contains(event)) {
                                mEvents.add(event);
                                mLayoutEvents.addView(dataItem);
                            }
                        }
                    };

                    // the datepicker dialog
                    DatePickerDialog dpd = new DatePickerDialog(EditContactActivity.this, datePickerListener,
                            cdate.get(Calendar.YEAR), cdate.get(Calendar.MONTH), cdate.get(Calendar.DATE));
                    dpd.show();
                }
            };
            textViewValue.setOnClickListener(onClickListener);

            if (focus) {
                // New events from onAddEventClicked open the picker at once; the listener ignores
                // its view argument, so passing null is harmless.
                onClickListener.onClick(null);
            }
        }

        // Only phone, email and address rows have a visible text field to watch.
        if (text.getVisibility() != View.GONE) {
            // Registered after the setText calls above, so filling in the loaded values does not
            // set mEdited.
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    mEdited = true;

                    if (phone != null) {
                        // Every keystroke rewrites the value and keeps the current type and label.
                        phone.setPhoneNumberForDisplay(EditContactActivity.this, Prefs.getSimCardsDefaultSimSubscriptionId(EditContactActivity.this), charSequence.toString(), phone.getType(), phone.getLabel());
                    }
                    else if (email != null) {
                        // Emails and addresses likewise store the typed text as it changes and
                        // keep their current type and label.
                        email.setEmail(EditContactActivity.this, charSequence.toString(), email.getType(), email.getLabel());
                    }
                    else if (address != null) {
                        address.setAddress(EditContactActivity.this, charSequence.toString(), address.getType(), address.getLabel());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // A row added from an add button takes focus and asks for the keyboard, so the user
            // can type the new value immediately.
            if (focus) {
                text.requestFocus();

                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Returns false only when the entered phone or email already belongs to a customer or lead;
     * the caller then keeps the activity open behind the warning dialog.
     */
    private boolean save() {
        String name = mInputName.getText().toString().trim();
        String company = mInputCompany.getText().toString().trim();

        DbHelper db = DbHelper.getInstance(this);

        // Look for an existing customer with one of the entered phone numbers or emails
        if (mCustomer == null) {
            // Remembers which entered value matched, for the warning message.
            String value = null;

            for (DataPhoneNumber phoneNumber : mPhoneNumbers) {
                // Phones are matched by their E.164 form, but the warning shows the display form.
                // The assignment leaves mCustomer set on a match and null after the loop when
                // nothing matched.
                if ((mCustomer = db.findCustomer("com.tormetia.leader.item/phone", phoneNumber.getPhoneNumberE164())) != null) {
                    value = phoneNumber.getPhoneNumberForDisplay();
                    break;
                }
            }

            // Emails are checked only when no phone number matched.
            if (mCustomer == null) {
                for (DataEmail email : mEmails) {
                    if ((mCustomer = db.findCustomer("com.tormetia.leader.item/email", email.getEmail())) != null) {
                        value = email.getEmail();
                        break;
                    }
                }
            }

            if (mCustomer != null) {
                // A match whose status is "customer" or "lead" blocks saving. mCustomer is reset
                // so that a later save searches again instead of editing the matched record.
                if (TextUtils.equals(mCustomer.getStatus(), "customer") ||
                        TextUtils.equals(mCustomer.getStatus(), "lead")) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.add_new_customer_already_exists, value, mCustomer.getDisplayName(this)))
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                    mCustomer = null;
                    return false;
                }

                // A match with any other status has deletePhoneNumber called with its id, and then
                // a new record is created from the entered name and company.
                db.deletePhoneNumber(mCustomer.getId());
                mCustomer = db.addCustomer("manual", mAsLead ? "lead" : "customer", name, company);
            }
            else {
                mCustomer = db.addCustomer("manual", mAsLead ? "lead" : "customer", name, company);
            }
        }

        // find contact of the customer before modifying it so we can match it
        long rawContactId = ContactsManager.findContact(this, mCustomer);

        // Name and company are written only after findContact has run against the unchanged
        // record.
        mCustomer.setName(this, name);
        mCustomer.setCompany(this, company);

        // Update/Delete existing phone numbers
        Map<Long, DataPhoneNumber> existingPhoneNumbersMap = new HashMap<>();
        // Only items that already have a database id (id > 0) go into the map; rows made by the
        // add buttons have id 0 and are handled by the add loop below.
        for (DataPhoneNumber data : mPhoneNumbers) {
            if (data.id > 0) {
                existingPhoneNumbersMap.put(data.id, data);
            }
        }
        // Each stored phone is updated from its edited object if that object is still listed with
        // a non-empty E.164 value, and deleted otherwise, so clearing a number deletes it. For
        // example, with stored ids 5 and 7 and rows for id 5 and a new id 0, id 5 is updated, id 7
        // is deleted and the new row is added below.
        for (Data data : mCustomer.getData(this, "com.tormetia.leader.item/phone")) {
            DataPhoneNumber phone = (DataPhoneNumber)data;
            DataPhoneNumber existingPhone = existingPhoneNumbersMap.get(phone.id);
            if (existingPhone != null && !TextUtils.isEmpty(existingPhone.getPhoneNumberE164())) {
                // update
                db.updateData(existingPhone);
            }
            else {
                // delete
                db.deleteData(phone.id);
            }
        }
        // Add new phone numbers, after the existing ones were updated or deleted
        for (DataPhoneNumber data : mPhoneNumbers) {
            // New rows whose E.164 value is empty are skipped, so a blank phone row that was added
            // but never filled in is not saved.
            if (data.id == 0 && !TextUtils.isEmpty(data.getPhoneNumberE164())) {
                mCustomer.addData(this, data);
            }
        }

        // Update emails
        Map<Long, DataEmail> existingEmailsMap = new HashMap<>();
        for (DataEmail data : mEmails) {
            if (data.id > 0) {
                existingEmailsMap.put(data.id, data);
            }
        }
        // Emails use the same update-or-delete rule, with an empty address text counting as
        // removed.
        for (Data data : mCustomer.getData(this, "com.tormetia.leader.item/email")) {
            DataEmail email = (DataEmail)data;
            DataEmail existingEmail = existingEmailsMap.get(email.id);
            if (existingEmail != null && !TextUtils.isEmpty(existingEmail.getEmail())) {
                // update
                db.updateData(existingEmail);
            }
            else {
                // delete
                db.deleteData(email.id);
            }
        }
        // Add new emails
        for (DataEmail data : mEmails) {
            if (data.id == 0 && !TextUtils.isEmpty(data.getEmail())) {
                mCustomer.addData(this, data);
            }
        }

        // Update addresses
        Map<Long, DataAddress> existingAddressesMap = new HashMap<>();
        for (DataAddress data : mAddresses) {
            if (data.id > 0) {
                existingAddressesMap.put(data.id, data);
            }
        }
        // Addresses follow the same rule, keyed on the address text.
        for (Data data : mCustomer.getData(this, "com.tormetia.leader.item/address")) {
            DataAddress address = (DataAddress)data;
            DataAddress existingAddress = existingAddressesMap.get(address.id);
            if (existingAddress != null && !TextUtils.isEmpty(existingAddress.getAddress())) {
                // update
                db.updateData(existingAddress);
            }
            else {
                // delete
                db.deleteData(address.id);
            }
        }
        // Add new addresses
        for (DataAddress data : mAddresses) {
            if (data.id == 0 && !TextUtils.isEmpty(data.getAddress())) {
                mCustomer.addData(this, data);
            }
        }

        // Update events
        Map<Long, DataEvent> existingEventsMap = new HashMap<>();
        for (DataEvent data : mEvents) {
            if (data.id > 0) {
                existingEventsMap.put(data.id, data);
            }
        }
        // Events are kept or dropped on whether they have a date, not on any text.
        for (Data data : mCustomer.getData(this, "com.tormetia.leader.item/contact_event")) {
            DataEvent event = (DataEvent)data;
            DataEvent existingEvent = existingEventsMap.get(event.id);
            if (existingEvent != null && existingEvent.getDate() != null) {
                // update
                db.updateData(existingEvent);
            }
            else {
                // delete
                db.deleteData(event.id);
            }
        }
        // Add new events
        for (DataEvent data : mEvents) {
            // New events are added only once a date has been picked.
            if (data.id == 0 && data.getDate() != null) {
                mCustomer.addData(this, data);
            }
        }

        // Refresh contact
        Customer customer = db.getCustomer(mCustomer.getId());

        // Sync with Contacts
        ContactsManager.syncWithContacts(this, customer, rawContactId != 0 ? rawContactId : ContactsManager.findContact(this, customer));

        // Reaching here means the record was created or updated and synced with contacts.
        return true;
    }

    /**
     * For an existing record, the trimmed inputs are compared with the stored name and company,
     * with null treated as empty, so an input of "Ann " against a stored "Ann" is not a change.
     * For a new record, any non-blank name or company counts as an edit. Otherwise the result is
     * the mEdited flag.
     */
    private boolean edited() {
        if (mCustomer != null) {

            if (!TextUtils.equals(mInputName.getText().toString().trim(), mCustomer.getName() != null ? mCustomer.getName() : "")) {
                return true;
            }
            if (!TextUtils.equals(mInputCompany.getText().toString().trim(), mCustomer.getCompany() != null ? mCustomer.getCompany() : "")) {
                return true;
            }
        }
        else {
            if (mInputName.getText().toString().trim().length() > 0) {
                return true;
            }
            if (mInputCompany.getText().toString().trim().length() > 0) {
                return true;
            }
        }

        return mEdited;
    }

    public void onNameClick(View v) {
        mInputName.requestFocus();
    }

    public void onCompanyClick(View v) {
        mInputCompany.requestFocus();
    }

    public void onAddPhoneClicked(View view) {
        // The first phone added while the list is empty is made primary; it starts as type
        // "mobile" with an empty number and a null final argument.
        DataPhoneNumber phone = new DataPhoneNumber(this, mPhoneNumbers.isEmpty(), Prefs.getSimCardsDefaultSimSubscriptionId(this), "", "mobile", "", null);
        addData(phone, true);
    }

    public void onAddEmailClicked(View view) {
        // A new email is primary only if no emails are listed yet; it starts as type "home" with
        // an empty address and label.
        DataEmail email = new DataEmail(this, mEmails.isEmpty(), "", "home", "");
        addData(email, true);
    }

    public void onAddAddressClicked(View view) {
        // A new address follows the same rule, with type "home" and an empty text.
        DataAddress address = new DataAddress(this, mAddresses.isEmpty(), "", "home", "");
        addData(address, true);
    }

    public void onAddEventClicked(View view) {
        // A new event starts with a null date as a "birthday", so it only becomes a row once a
        // date is picked.
        DataEvent event = new DataEvent(this, null, "birthday", "");
        addData(event, true);
    }

    @Override
    public void onBackPressed() {
        // Without changes, back behaves normally and no prompt is shown.
        if (!edited()) {
            super.onBackPressed();
            return;
        }

        // "Save" finishes only if save() succeeds; if save() is refused, its warning dialog stays
        // up and the screen remains open with the user's input.
        new Utils.DialogAskIfSaveChanges()
                .setOnSaveChanges(new Runnable() {
                    @Override
                    public void run() {
                        if (save()) finish();
                    }
                })
                .setOnDiscardChanges(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                })
                .show(this);
    }

    public void onOkButtonClick(View v) {
        // Like back, but it saves without asking and finishes directly when nothing changed.
        if (!edited()) {
            finish();
            return;
        }

        if (save()) finish();
    }

    /**
     * Discards any changes without the save prompt that back shows.
     */
    public void onCancelButtonClick(View v) {
        finish();
    }
}
