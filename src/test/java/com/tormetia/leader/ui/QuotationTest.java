/*
 * Robolectric tests that drive the quotation flow through real activities. A quotation is typed
 * row by row on the create screen, rendered by the preview screen as a PDF in the cache, and then
 * sent, edited or deleted from the preview, with the outcome checked in the create screen, the
 * documents list and the database. Each test starts from RemindersTest.startApp and uses its
 * clickText, next and waitUntil helpers to tap by visible text and to build the activity that the
 * previous one started. The first test traces the totals into the PDF bytes; the second traces
 * numbering, reopening as a new draft, and deletion.
 */
package com.tormetia.leader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Document;
import com.tormetia.leader.ui.tabs.DocumentsListFragment;
import com.tormetia.leader.utils.FragmentHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.tormetia.leader.ui.RemindersTest.clickText;
import static com.tormetia.leader.ui.RemindersTest.next;
import static com.tormetia.leader.ui.RemindersTest.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuotationTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        // startApp drops the database helper singleton, so each test sees an empty database. This
        // is why the first quotation's number is expected to be "1".
        app = RemindersTest.startApp();
    }

    /**
     * The row must already exist as child number row of items. Row 1 is there only after Add item
     * was tapped. Strings are typed as given, so an empty quantity reaches the screen as blank.
     */
    private static void typeItem(ViewGroup items, int row, String description, String quantity, String price) {
        View view = items.getChildAt(row);
        ((EditText) view.findViewById(R.id.editTextDescription)).setText(description);
        ((EditText) view.findViewById(R.id.editTextQuantity)).setText(quantity);
        ((EditText) view.findViewById(R.id.editTextPrice)).setText(price);
    }

    /** Taps Preview; returns the intent of the preview started for result. */
    private static Intent preview(QuotationCreateActivity create) {
        // Finds the shown view whose text equals the Preview label anywhere under the window and
        // taps it.
        clickText(create.getWindow().getDecorView(), create.getString(R.string.quotation_create_preview));
        // peek leaves the intent in the shadow's queue, so the following next() can still consume
        // it. The returned intent is the request that receiveResult must later match.
        return shadowOf(create).peekNextStartedActivity();
    }

    // J11: a quotation with two items, tax and currency for a customer, previewed as a PDF (in the start's graphics
    // mode) and saved
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j11_quotationWithTwoItemsPreviewedAsPdfAndSaved() throws Exception {
        // asLead false creates a customer through the edit screen and returns its row id, which
        // opens its card below.
        long id = RemindersTest.addContact(app, false, "Dana Levi", null, "0521234567");
        ManageCustomerActivity card = Robolectric.buildActivity(ManageCustomerActivity.class,
                new Intent(app, ManageCustomerActivity.class).putExtra(ManageCustomerActivity.FIELD_CUSTOMER_ID, id)).setup().get();
        ((View) card.findViewById(R.id.textViewAddQuotation).getParent().getParent()).performClick();
        QuotationCreateActivity create = next(card, QuotationCreateActivity.class);
        // Opened from a customer card, the To field is prefilled with that customer's name.
        assertEquals("Dana Levi", ((EditText) create.findViewById(R.id.editTextTo)).getText().toString());
        assertEquals("1", ((EditText) create.findViewById(R.id.editTextNumber)).getText().toString());

        ViewGroup items = create.findViewById(R.id.layoutItems);
        typeItem(items, 0, "Cabinets", "2", "100");
        // Adds the second row that typeItem fills as row 1 on the next line.
        clickText(create.getWindow().getDecorView(), app.getString(R.string.quotation_create_add_item));
        typeItem(items, 1, "Installation", "", "50");
        ((EditText) create.findViewById(R.id.editTextTax)).setText("17");
        ((View) create.findViewById(R.id.textViewCurrency).getParent()).performClick();
        AlertDialog currencies = ShadowAlertDialog.getLatestAlertDialog();
        // The currency dialog's order is not fixed here, so the loop walks the list to the first
        // item whose label starts with "EUR". If none matches, it runs past the end.
        int eur = 0;
        while (!currencies.getListView().getItemAtPosition(eur).toString().startsWith("EUR")) eur++;
        shadowOf(currencies).clickOnItem(eur);

        Intent request = preview(create);
        QuotationPreviewActivity preview = next(create, QuotationPreviewActivity.class);
        // The preview writes its PDF under cache/quotation, named Q- plus the quotation number.
        File pdf = new File(new File(app.getCacheDir(), "quotation"), "Q-1.pdf");
        // The raw bytes are read as UTF-8. Each expected value is wrapped in parentheses, the PDF
        // literal-string form, so the check only needs a substring match.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8);
        // Trace: 2 × 100 = 200, plus 50 for the row with a blank quantity, gives a subtotal of
        // 250. Then 17% of 250 is 42.50, and 250 + 42.50 = 292.50. This works only if the blank
        // quantity counts as one.
        for (String shown : new String[] {"(Cabinets)", "(€200.00)", "(Installation)", "(€250.00)", "(€42.50)", "(€292.50)"}) {
            assertTrue(shown, text.contains(shown));
        }

        preview.findViewById(R.id.buttonEdit).performClick();
        // Robolectric does not route results between separately built activities, so the preview's
        // result code is handed to the create screen by hand.
        shadowOf(create).receiveResult(request, shadowOf(preview).getResultCode(), null);
        assertTrue(create.isFinishing());
        // Finishing leaves a follow-up reminder for the customer whose title carries the number
        // and total, e.g. "Quotation 1 / €292.50".
        assertEquals(app.getString(R.string.followup_something, "Quotation 1 / €292.50"), DbHelper.getInstance(app).getReminders(id).get(0).title);
    }

    // J11 without a customer, from the documents list: sent, then edited as a new draft, then deleted
    @Test
    public void j11_quotationSentFromListEditedAsNewDraftAndDeleted() throws Exception {
        // The host activity shows the documents list fragment on its own, without the main screen.
        ActivityController<FragmentHostActivity> list = Robolectric.buildActivity(FragmentHostActivity.class,
                FragmentHostActivity.getStartIntent(app, DocumentsListFragment.class)).setup();
        list.get().findViewById(R.id.floatingActionButtonWithText).performClick();
        QuotationCreateActivity create = next(list.get(), QuotationCreateActivity.class);
        ((EditText) create.findViewById(R.id.editTextTo)).setText("Walk-in client");
        // No customer is chosen; the single row is priced 80 with a blank quantity.
        typeItem(create.findViewById(R.id.layoutItems), 0, "Repair", "", "80");
        // Adds an empty second row. The count of 1 asserted on reopening shows that this row is
        // not kept.
        clickText(create.getWindow().getDecorView(), app.getString(R.string.quotation_create_add_item));

        // The request intent is not needed here, since the preview is left through Send, not Edit.
        preview(create);
        QuotationPreviewActivity preview = next(create, QuotationPreviewActivity.class);
        preview.findViewById(R.id.buttonSend).performClick();
        // Answers the activity that Send started with RESULT_OK. The preview then sets RESULT_OK
        // as its own result.
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        RecyclerView rows = list.get().findViewById(R.id.list);
        // A stop and restart cycle makes the list reload, so it picks up the quotation saved by
        // the preview.
        list.pause().stop().restart().start().resume();
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        // measure and layout force the RecyclerView to bind its first row. Without them,
        // getChildAt(0) has nothing to click.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        rows.getChildAt(0).performClick();
        // Kept so a second preview can be built from the same intent after next() consumes it.
        Intent opened = shadowOf(list.get()).peekNextStartedActivity();
        preview = next(list.get(), QuotationPreviewActivity.class);
        preview.findViewById(R.id.buttonEdit).performClick();
        create = next(preview, QuotationCreateActivity.class);
        // Editing a sent quotation opens a new draft numbered 2 rather than changing quotation 1.
        assertEquals("2", ((EditText) create.findViewById(R.id.editTextNumber)).getText().toString());
        assertEquals(1, ((ViewGroup) create.findViewById(R.id.layoutItems)).getChildCount());
        create.onBackPressed();
        assertTrue(create.isFinishing());

        // A copy of the saved intent reopens quotation 1 in a fresh preview, because the first
        // preview has already moved on to the editor.
        preview = Robolectric.buildActivity(QuotationPreviewActivity.class, new Intent(opened)).setup().get();
        shadowOf(preview).clickMenuItem(R.id.actionDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion that follows the confirm button run before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(preview.isFinishing());
        // fromId returning null shows the row was removed. The default 0 is used only if the extra
        // is absent.
        assertNull(Document.fromId(app, opened.getLongExtra(QuotationPreviewActivity.QUOTATION_ID, 0)));
    }
}
