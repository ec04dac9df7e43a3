package com.tormetia.leader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.tormetia.leader.ui.RemindersTest.clickText;
import static com.tormetia.leader.ui.RemindersTest.next;
import static com.tormetia.leader.ui.RemindersTest.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QuotationTest.ShadowPdfDocument.class)
public class QuotationTest {

    /** Stands in for the platform's PDF writer, which has no native code under Robolectric: the file holds the pages' texts. */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
        private final StringBuilder content = new StringBuilder();

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ReflectionHelpers.ClassParameter.from(Canvas.class, canvas), ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            pages.add(page.getInfo());
            ShadowLegacyCanvas canvas = Shadow.extract(page.getCanvas());
            for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                content.append("BT (").append(canvas.getDrawnTextEvent(i).text).append(") Tj ET\n");
            }
        }

        @Implementation
        protected List<PdfDocument.PageInfo> getPages() {
            return pages;
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            out.write(("%PDF-1.4\n" + content + "%%EOF\n").getBytes(StandardCharsets.UTF_8));
        }

        @Implementation
        protected void close() {
        }
    }

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RemindersTest.startApp();
    }

    private static void typeItem(ViewGroup items, int row, String description, String quantity, String price) {
        View view = items.getChildAt(row);
        ((EditText) view.findViewById(R.id.editTextDescription)).setText(description);
        ((EditText) view.findViewById(R.id.editTextQuantity)).setText(quantity);
        ((EditText) view.findViewById(R.id.editTextPrice)).setText(price);
    }

    /** Taps Preview; returns the intent of the preview started for result. */
    private static Intent preview(QuotationCreateActivity create) {
        clickText(create.getWindow().getDecorView(), create.getString(R.string.quotation_create_preview));
        return shadowOf(create).peekNextStartedActivity();
    }

    // J11: a quotation with two items, tax and currency for a customer, previewed as a PDF and saved
    @Test
    public void j11_quotationWithTwoItemsPreviewedAsPdfAndSaved() throws Exception {
        long id = RemindersTest.addContact(app, false, "Dana Levi", null, "0521234567");
        ManageCustomerActivity card = Robolectric.buildActivity(ManageCustomerActivity.class,
                new Intent(app, ManageCustomerActivity.class).putExtra(ManageCustomerActivity.FIELD_CUSTOMER_ID, id)).setup().get();
        ((View) card.findViewById(R.id.textViewAddQuotation).getParent().getParent()).performClick();
        QuotationCreateActivity create = next(card, QuotationCreateActivity.class);
        assertEquals("Dana Levi", ((EditText) create.findViewById(R.id.editTextTo)).getText().toString());
        assertEquals("1", ((EditText) create.findViewById(R.id.editTextNumber)).getText().toString());

        ViewGroup items = create.findViewById(R.id.layoutItems);
        typeItem(items, 0, "Cabinets", "2", "100");
        clickText(create.getWindow().getDecorView(), app.getString(R.string.quotation_create_add_item));
        typeItem(items, 1, "Installation", "", "50");
        ((EditText) create.findViewById(R.id.editTextTax)).setText("17");
        ((View) create.findViewById(R.id.textViewCurrency).getParent()).performClick();
        AlertDialog currencies = ShadowAlertDialog.getLatestAlertDialog();
        int eur = 0;
        while (!currencies.getListView().getItemAtPosition(eur).toString().startsWith("EUR")) eur++;
        shadowOf(currencies).clickOnItem(eur);

        Intent request = preview(create);
        QuotationPreviewActivity preview = next(create, QuotationPreviewActivity.class);
        File pdf = new File(new File(app.getCacheDir(), "quotation"), "Q-1.pdf");
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8);
        for (String shown : new String[] {"(Cabinets)", "(€200.00)", "(Installation)", "(€250.00)", "(€42.50)", "(€292.50)"}) {
            assertTrue(shown, text.contains(shown));
        }

        preview.findViewById(R.id.buttonEdit).performClick();
        shadowOf(create).receiveResult(request, shadowOf(preview).getResultCode(), null);
        assertTrue(create.isFinishing());
        assertEquals(app.getString(R.string.followup_something, "Quotation 1 / €292.50"), DbHelper.getInstance(app).getReminders(id).get(0).title);
    }

    // J11 without a customer, from the documents list: sent, then edited as a new draft, then deleted
    @Test
    public void j11_quotationSentFromListEditedAsNewDraftAndDeleted() throws Exception {
        ActivityController<FragmentHostActivity> list = Robolectric.buildActivity(FragmentHostActivity.class,
                FragmentHostActivity.getStartIntent(app, DocumentsListFragment.class)).setup();
        list.get().findViewById(R.id.floatingActionButtonWithText).performClick();
        QuotationCreateActivity create = next(list.get(), QuotationCreateActivity.class);
        ((EditText) create.findViewById(R.id.editTextTo)).setText("Walk-in client");
        typeItem(create.findViewById(R.id.layoutItems), 0, "Repair", "", "80");
        clickText(create.getWindow().getDecorView(), app.getString(R.string.quotation_create_add_item));

        preview(create);
        QuotationPreviewActivity preview = next(create, QuotationPreviewActivity.class);
        preview.findViewById(R.id.buttonSend).performClick();
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        RecyclerView rows = list.get().findViewById(R.id.list);
        list.pause().stop().restart().start().resume();
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        rows.getChildAt(0).performClick();
        Intent opened = shadowOf(list.get()).peekNextStartedActivity();
        preview = next(list.get(), QuotationPreviewActivity.class);
        preview.findViewById(R.id.buttonEdit).performClick();
        create = next(preview, QuotationCreateActivity.class);
        assertEquals("2", ((EditText) create.findViewById(R.id.editTextNumber)).getText().toString());
        assertEquals(1, ((ViewGroup) create.findViewById(R.id.layoutItems)).getChildCount());
        create.onBackPressed();
        assertTrue(create.isFinishing());

        preview = Robolectric.buildActivity(QuotationPreviewActivity.class, new Intent(opened)).setup().get();
        shadowOf(preview).clickMenuItem(R.id.actionDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(preview.isFinishing());
        assertNull(Document.fromId(app, opened.getLongExtra(QuotationPreviewActivity.QUOTATION_ID, 0)));
    }
}
