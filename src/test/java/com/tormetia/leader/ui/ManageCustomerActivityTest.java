/*
 * Exercises the customer card for a customer added through the add screen. The card is built from
 * an intent with its id and kept in a controller so it can be sent back to resumed, which re-reads
 * what other screens wrote. next() builds each screen the card started, tap() clicks and then runs
 * the main looper so dialogs and posted work complete, and stored() reads the customer back from
 * the database. The tests cover the card's sections after edits, the archive and status changes
 * done through confirmation dialogs, and a Parcel round trip.
 */
package com.tormetia.leader.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static com.tormetia.leader.ui.EditContactActivityTest.addContact;
import static com.tormetia.leader.ui.EditContactActivityTest.click;
import static com.tormetia.leader.ui.EditContactActivityTest.start;
import static com.tormetia.leader.ui.EditContactActivityTest.clickDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageCustomerActivityTest {

    private Application app;
    private ActivityController<ManageCustomerActivity> controller;
    private ManageCustomerActivity card;
    private Customer dana;

    @Before
    public void setUp() throws Exception {
        app = start();
        dana = addContact(app, "Dana", "+12125550101", false);
        // the card as a list opens it
        controller = Robolectric.buildActivity(ManageCustomerActivity.class,
                new Intent(app, ManageCustomerActivity.class).putExtra("customerId", dana.getId())).setup();
        card = controller.get();
    }

    /** The screen the card started, as the system starts it. */
    private <T extends Activity> T next(Class<T> cls) {
        // Each call consumes the oldest intent the card has started, so calls must follow the taps
        // in the same order.
        return Robolectric.buildActivity(cls, shadowOf(card).getNextStartedActivity()).setup().get();
    }

    private void tap(View view) {
        view.performClick();
        // Idling runs whatever the click posted, such as showing a dialog, before the test goes
        // on.
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private Customer stored() {
        // A fresh read each time, since the dana object from setup keeps the values it was loaded
        // with.
        return DbHelper.getInstance(app).getCustomer(dana.getId());
    }

    // J05: the card shows the labels, notes, next reminder and latest quotation added from it, and the history
    @Test
    public void j05_customerCardShowsLabelsNotesReminderQuotationAndLog() {
        View labelStrip = card.findViewById(R.id.scrollLabels);
        // A down and then an up at the same point, 50 ms apart, make a tap through the strip's
        // touch handling.
        labelStrip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        labelStrip.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        EditCustomerLabelsActivity labels = next(EditCustomerLabelsActivity.class);
        // Choosing the first label gives the card the one label checked below.
        shadowOf((ListView) labels.findViewById(R.id.listView)).performItemClick(0);
        click(labels, android.R.string.ok);
        tap(card.findViewById(R.id.textViewNotes));
        EditNotesActivity notes = next(EditNotesActivity.class);
        ((EditText) notes.findViewById(R.id.editTextNotes)).append("Wants a quote");
        click(notes, android.R.string.ok);
        tap((View) card.findViewById(R.id.textViewNoReminder).getParent().getParent());
        EditReminderActivity reminder = next(EditReminderActivity.class);
        ((EditText) reminder.findViewById(R.id.editTextTitle)).setText("Call back");
        click(reminder, android.R.string.ok);
        tap((View) card.findViewById(R.id.textViewAddQuotation).getParent().getParent());
        click(next(QuotationCreateActivity.class), R.string.quotation_create_preview);
        // Returning to resumed makes the card show the labels, notes, reminder and quotation just
        // saved.
        controller.pause().stop().restart().start().resume(); // back on the card

        assertEquals(1, ((ViewGroup) card.findViewById(R.id.layoutLabels)).getChildCount());
        assertEquals(View.GONE, card.findViewById(R.id.textViewNoLabels).getVisibility());
        assertTrue(text(R.id.textViewNotes).contains("Wants a quote"));
        assertEquals("Call back", text(R.id.textViewReminderMessage));
        // No number was typed, so the title is expected to end with quotation number 1.
        assertTrue(text(R.id.textViewQuotation1).endsWith(card.getString(R.string.quotation_title, "1")));
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.log)).getChildCount());
    }

    // Archive after its one-time help (cancel leaves it), unarchive, move to leads, add as customer, delete
    @Test
    public void archiveAndStatusChanges() {
        View done = card.findViewById(R.id.imageButtonDone);
        tap(done);
        clickDialog(BUTTON_NEUTRAL);
        assertFalse(stored().getIsArchived());
        // The help was already shown once, so this tap leads to the archive dialogs.
        tap(done);
        clickDialog(BUTTON_POSITIVE); // Archive
        clickDialog(BUTTON_POSITIVE); // Yes, deal closed
        assertTrue(stored().getIsArchived());
        // For an archived customer, the same button offers Unarchive.
        tap(done);
        clickDialog(BUTTON_POSITIVE); // Unarchive
        assertFalse(stored().getIsArchived());

        // Each status change from the menu waits for a confirming positive button.
        shadowOf(card).clickMenuItem(R.id.actionMoveToLeads);
        clickDialog(BUTTON_POSITIVE);
        assertEquals("lead", stored().getStatus());
        // The done button is hidden while the customer is a lead and shows again once it is a
        // customer.
        assertEquals(View.GONE, done.getVisibility());
        shadowOf(card).clickMenuItem(R.id.actionAddCustomer);
        clickDialog(BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, done.getVisibility());
        shadowOf(card).clickMenuItem(R.id.actionDelete);
        clickDialog(BUTTON_POSITIVE);
        // The delete keeps the row with status "notCustomer", since stored() still finds it.
        assertEquals("notCustomer", stored().getStatus());
        assertTrue(card.isFinishing());
    }

    // A customer with a company, passed between screens as a Parcelable, keeps the company
    @Test
    public void customerFromParcelKeepsCompany() {
        dana.setCompany(app, "Dana's Garden");
        Parcel parcel = Parcel.obtain();
        // stored() rereads the customer, so the company must already have been saved by
        // setCompany.
        stored().writeToParcel(parcel, 0);
        // The read position is rewound to the start, where writeToParcel began.
        parcel.setDataPosition(0);
        assertEquals("Dana (Dana's Garden)", Customer.CREATOR.createFromParcel(parcel).getDisplayName(app));
        parcel.recycle();
    }
}
