/*
 * Exercises the notes screen as reached from a customer card, with the app started fresh and one
 * customer added through the add screen. Each step takes the intent the card or notes screen
 * started and builds that activity from it, as the system would. The one test first creates
 * quotation 7 from the card and registers a speech recognizer. It then types and dictates notes,
 * saves them and checks them in the database. Last, it brings the card back to resumed and taps
 * the link that the notes text holds.
 */
package com.tormetia.leader.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Document;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

import static com.tormetia.leader.ui.EditContactActivityTest.addContact;
import static com.tormetia.leader.ui.EditContactActivityTest.click;
import static com.tormetia.leader.ui.EditContactActivityTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditNotesActivityTest {

    private Application app;
    private Customer dana;
    private ActivityController<ManageCustomerActivity> controller;
    private ManageCustomerActivity card;

    @Before
    public void setUp() throws Exception {
        // start() clears the database helper singleton, so it must run before addContact writes
        // the customer into the fresh database.
        app = start();
        // addContact fills in the add screen and returns the customer found by its stored phone
        // "+12125550101".
        dana = addContact(app, "Dana", "+12125550101", false);
        // The controller is kept so the test can later cycle the card through pause to resume, as
        // when returning from another screen.
        controller = Robolectric.buildActivity(ManageCustomerActivity.class,
                new Intent(app, ManageCustomerActivity.class).putExtra("customerId", dana.getId())).setup();
        card = controller.get();
    }

    /** The notes screen as the customer card opens it. */
    private EditNotesActivity openNotes() {
        card.findViewById(R.id.textViewNotes).performClick();
        // getNextStartedActivity takes the intent that the notes tap started, so the notes screen
        // gets the card's extras.
        return Robolectric.buildActivity(EditNotesActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
    }

    // J06: the notes open with today's date on top; typed text and a spoken sentence are saved, and on the
    // card a "Q-7.pdf" in the notes opens the preview of quotation number 7
    @Test
    public void j06_notesWithDateVoiceAndQuotationLink() {
        ((View) card.findViewById(R.id.textViewAddQuotation).getParent().getParent()).performClick();
        // The quotation screen is built from the intent the tap on the quotation row started.
        QuotationCreateActivity quotation = Robolectric.buildActivity(QuotationCreateActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ((EditText) quotation.findViewById(R.id.editTextNumber)).setText("7");
        // With "7" typed, the preview step stores a quotation whose documentNumber the link check
        // at the end expects to be "7".
        click(quotation, R.string.quotation_create_preview);
        // a speech recognizer is installed
        ComponentName recognizer = new ComponentName("com.example.speech", "Recognizer");
        // Registering an activity with an ACTION_RECOGNIZE_SPEECH filter lets the package manager
        // resolve the speech intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));

        EditNotesActivity notes = openNotes();
        EditText text = notes.findViewById(R.id.editTextNotes);
        // Any tag and every line break are stripped from the prefix so it compares with the plain
        // text of the field.
        String date = EditNotesActivity.dateStringPrefix(app).replaceAll("<[^>]+>|\n", "");
        // The text before the cursor must be the date line alone, so the cursor starts just below
        // it.
        assertEquals(date + "\n", text.getText().subSequence(0, text.getSelectionStart()).toString());
        text.getText().insert(text.getSelectionStart(), "Sent Q-7.pdf");
        // The started speech intent is answered with RESULT_OK and a single result, as a
        // recognizer would return it.
        notes.findViewById(R.id.imageButton5).performClick();
        Intent speech = shadowOf(notes).getNextStartedActivity();
        shadowOf(notes).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("Call back Monday"))));
        click(notes, android.R.string.ok);
        String saved = DbHelper.getInstance(app).getCustomer(dana.getId()).getNotesString();
        // Only contains is checked for the spoken sentence, since the test does not fix where it
        // lands.
        assertTrue(saved, saved.startsWith(date + "\nSent Q-7.pdf") && saved.contains("Call back Monday"));

        controller.pause().stop().restart().start().resume(); // back on the card
        TextView shown = card.findViewById(R.id.textViewNotes);
        Spanned spanned = (Spanned) shown.getText();
        int at = spanned.toString().indexOf("Q-7.pdf");
        // The spans are taken at the first character of "Q-7.pdf"; the last one is clicked with
        // the TextView as a tap would.
        ClickableSpan[] links = spanned.getSpans(at, at + 1, ClickableSpan.class);
        links[links.length - 1].onClick(shown);
        Intent preview = shadowOf(card).getNextStartedActivity();
        assertEquals(QuotationPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview intent carries the quotation id; 0 is read when the extra is absent.
        assertEquals("7", Document.fromId(app, preview.getLongExtra(QuotationPreviewActivity.QUOTATION_ID, 0)).documentNumber);
    }
}
