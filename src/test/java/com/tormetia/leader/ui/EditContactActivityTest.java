package com.tormetia.leader.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.tabs.LabelsTest;
import com.tormetia.leader.utils.ContactsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {

    private static final String PHONE = "com.tormetia.leader.item/phone";

    private Application app;

    /** The app of a user who finished the onboarding earlier, in a fresh process, on a US network. */
    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        Prefs.setWelcomeComplete(app, true);
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null); // none left from the test before
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        return app;
    }

    @Before
    public void setUp() throws Exception {
        app = start();
        // the user let the app use the contacts
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
    }

    /** The first view in the tree that shows this text. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view that shows this text. */
    public static void click(Activity activity, int textRes) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(textRes));
        assertNotNull(activity.getString(textRes), view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the last row of a data layout (phones, emails or addresses). */
    public static void typeRow(Activity activity, int layoutId, String text) {
        LinearLayout layout = activity.findViewById(layoutId);
        ((EditText) layout.getChildAt(layout.getChildCount() - 1).findViewById(R.id.editTextData)).setText(text);
    }

    /** The add screen as the lists' button opens it, with a name typed in. */
    private static EditContactActivity open(Context app, boolean asLead, String name) {
        EditContactActivity activity = Robolectric.buildActivity(EditContactActivity.class,
                new Intent(app, EditContactActivity.class).putExtra("asLead", asLead)).setup().get();
        ((EditText) activity.findViewById(R.id.editTextName)).setText(name);
        return activity;
    }

    /** A customer or lead added on the add screen as a user does: a name, one phone (E.164), OK. */
    public static Customer addContact(Context app, String name, String phone, boolean asLead) {
        EditContactActivity activity = open(app, asLead, name);
        click(activity, R.string.edit_contact_add_phone);
        typeRow(activity, R.id.layoutPhoneNumbers, phone);
        click(activity, android.R.string.ok);
        assertTrue(activity.isFinishing());
        return DbHelper.getInstance(app).findCustomer(PHONE, phone);
    }

    /** The device contact that the phone finds by this number, read as the app reads one. */
    private Customer contact(String phone) {
        long id = ContactsManager.findContact(app, phone);
        assertNotEquals(phone, 0, id);
        return Customer.fromContact(app, id, "import", "customer");
    }

    // J04: a new customer with two phones, an email, an address and a birthday is saved and added to the contacts
    @Test
    public void j04_addCustomerWithAllDataSyncsToContacts() {
        EditContactActivity activity = open(app, false, "Dana Levi");
        ((EditText) activity.findViewById(R.id.editTextCompany)).setText("Acme");
        click(activity, R.string.edit_contact_add_phone);
        typeRow(activity, R.id.layoutPhoneNumbers, "+1 212 555 0101");
        click(activity, R.string.edit_contact_add_phone);
        typeRow(activity, R.id.layoutPhoneNumbers, "+1 212 555 0102");
        click(activity, R.string.edit_contact_add_email);
        typeRow(activity, R.id.layoutEmails, "dana@acme.test");
        click(activity, R.string.edit_contact_add_address);
        typeRow(activity, R.id.layoutAddresses, "1 Main St");
        click(activity, R.string.edit_contact_add_event);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 17);
        picker.getButton(BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        click(activity, android.R.string.ok);

        Customer dana = DbHelper.getInstance(app).findCustomer(PHONE, "+12125550102");
        assertEquals("customer Dana Levi (Acme)", dana.getStatus() + " " + dana.getDisplayName(app));
        assertEquals(2, dana.getData(app, PHONE).size());
        assertEquals("dana@acme.test", Customer.getDefaultEmail(app, dana.getId()));
        assertTrue(dana.getData(app, "com.tormetia.leader.item/contact_event").get(0).toString(app).contains("1990"));
        // in the device contacts, found by either number: the name, the two phones and the email
        Customer contact = contact("(212) 555-0101");
        assertEquals("Dana Levi (Acme) 3", contact.getName() + " " + contact.getData(app, null).size());
        assertEquals(contact.getName(), contact("+12125550102").getName());
    }

    // J04: a customer renamed on the edit screen keeps its one device contact, renamed, which the contacts picker lists
    @Test
    public void renamedCustomerRenamesItsDeviceContact() {
        Customer dana = addContact(app, "Dana", "+12125550101", false);
        EditContactActivity activity = Robolectric.buildActivity(EditContactActivity.class,
                new Intent(app, EditContactActivity.class).putExtra(EditContactActivity.FIELD_CUSTOMER_ID, dana.getId())).setup().get();
        ((EditText) activity.findViewById(R.id.editTextName)).setText("Dana Levi");
        click(activity, android.R.string.ok);

        Customer contact = contact("+12125550101");
        assertEquals("Dana Levi 1", contact.getName() + " " + contact.getData(app, null).size());
        // the picker shows the name as the contacts do, with the app's mark in front
        ContactsPickerActivity picker = Robolectric.buildActivity(ContactsPickerActivity.class).setup().get();
        LabelsTest.settle(picker);
        ListView list = picker.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        assertEquals(ContactsManager.CONTACT_NAME_PREFIX + "Dana Levi", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    // A number (written another way) that belongs to a customer is refused and nothing is written;
    // a lead is not put in the contacts
    @Test
    public void duplicateNumberIsRefusedAndLeadNotSynced() {
        addContact(app, "Dana", "+12125550101", false);
        EditContactActivity activity = open(app, true, "Eli");
        click(activity, R.string.edit_contact_add_phone);
        typeRow(activity, R.id.layoutPhoneNumbers, "(212) 555-0101");
        click(activity, android.R.string.ok);
        assertFalse(activity.isFinishing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.add_new_customer_already_exists, "(212) 555-0101", "Dana")));

        clickDialog(BUTTON_NEUTRAL);
        typeRow(activity, R.id.layoutPhoneNumbers, "(212) 555-0109");
        click(activity, android.R.string.ok);
        assertEquals("lead", DbHelper.getInstance(app).findCustomer(PHONE, "+12125550109").getStatus());
        assertEquals("Dana", DbHelper.getInstance(app).findCustomer(PHONE, "+12125550101").getName());
        assertEquals(0, ContactsManager.findContact(app, "+12125550109"));
    }
}
