/*
 * Shows one quotation, loaded by id from the intent, as a rendered PDF preview, and lets the user
 * save, send, edit or delete it. onCreate loads the Document and treats it as new when its status
 * is "draft". onStart renders the PDF with createQuotationPdf and stores the returned Uri as the
 * intent's data before calling loadData. Sending or editing a draft first adds an optional
 * follow-up reminder, then saves the document as "signed" and prepends a dated line to the
 * customer's notes. createQuotationPdf lays out views block by block and moves any block that
 * overflows onto a fresh page before passing all pages to createPdf.
 */
package com.tormetia.leader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Document;
import com.tormetia.leader.db.Reminder;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.settings.SettingsActivity;
import com.tormetia.leader.utils.Utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashSet;

@SuppressWarnings("WeakerAccess")
public class QuotationPreviewActivity extends DocumentViewerActivity {

    /**
     * Intent extra key holding the Document id; the same key is used to pass the id on to
     * QuotationCreateActivity when editing a saved quotation.
     */
    public static final String QUOTATION_ID = "quotation_id";

    Document mDocument;
    /**
     * True while the document's status is "draft". It switches the button labels, the menu items
     * and the logo prompt, and decides whether send and edit also save the document.
     */
    boolean mIsNew = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives id 0. If fromId returns null, the screen closes at once, and every
        // later method relies on mDocument being non-null.
        mDocument = Document.fromId(this, getIntent().getLongExtra(QUOTATION_ID, 0));
        if (mDocument == null) {
            finish();
            return;
        }

        // TextUtils.equals accepts a null status and then yields false, so such a document is
        // treated as already saved.
        mIsNew = TextUtils.equals(mDocument.status, "draft");
        if (mIsNew) {
            Button buttonEdit = findViewById(R.id.buttonEdit);
            buttonEdit.setText(R.string.tap_to_save_and_exit);

            Button buttonSend = findViewById(R.id.buttonSend);
            buttonSend.setText(R.string.tap_to_save_and_send);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mIsNew) {
            // The add-logo prompt appears only for drafts when the business profile has no logo,
            // and only until the user has dismissed it, which stores a nonzero
            // "addLogoButtonCancel".
            if (DbHelper.getInstance(this).getBusinessProfile().getLogo() == null) {
                if (Prefs.getShowedMessageID(this, "addLogoButtonCancel") != 0) {
                    findViewById(R.id.layoutAddLogo).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layoutAddLogo).setVisibility(View.VISIBLE);

                    Prefs.setShowedMessageID(this, "addLogoButton", 1);

                    // The dismiss button appears only when the value read back for "addLogoButton"
                    // exceeds 5; otherwise the prompt is shown without it.
                    if (Prefs.getShowedMessageID(this, "addLogoButton") > 5) {
                        findViewById(R.id.imageButtonAddLogoCancel).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.imageButtonAddLogoCancel).setVisibility(View.GONE);
                    }
                }
            } else {
                findViewById(R.id.layoutAddLogo).setVisibility(View.GONE);
            }
        } else {
            // do not show the add logo layout
            findViewById(R.id.layoutAddLogo).setVisibility(View.GONE);
        }

        setTitle(getString(R.string.quotation_title, mDocument.documentNumber));
        // The PDF is rebuilt on every start, so quotation settings changed in a settings screen
        // opened from here appear once the user returns. The Uri is placed in the intent data
        // before loadData runs.
        getIntent().setData(createQuotationPdf(this, mDocument));

        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_quotation_preview, menu);
        // Delete is offered only for saved quotations, and the quotation settings shortcut only
        // for drafts.
        menu.findItem(R.id.actionDelete).setVisible(!mIsNew);
        menu.findItem(R.id.settings).setVisible(mIsNew);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.actionDelete) {
            // Asks for confirmation first. The positive button deletes this single id through the
            // set-based Document.delete, returns RESULT_OK and closes; cancel just dismisses the
            // dialog.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.bottom_button_delete)
                    .setTitle(R.string.prompt_delete_document_title)
                    .setCancelable(true)
                    .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HashSet<Long> ids = new HashSet<>();
                            ids.add(mDocument.getId());
                            Document.delete(QuotationPreviewActivity.this, ids);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    })
                    .setNeutralButton(android.R.string.cancel, null)
                    .show();

            return true;
        } else if (id == R.id.settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // EXTRA_SHOW_FRAGMENT opens SettingsActivity directly on the quotations preference
            // fragment.
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.QuotationsPreferenceFragment.class.getName());
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onAddLogoClicked(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Opens the settings screen directly on the business details fragment.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.BusinessDetailsPreferenceFragment.class.getName());
        startActivity(intent);
    }

    /**
     * Hides the prompt now and stores a nonzero "addLogoButtonCancel" flag, so onStart keeps the
     * prompt hidden for later drafts.
     */
    public void onAddLogoCancelClicked(View view) {
        findViewById(R.id.layoutAddLogo).setVisibility(View.GONE);

        Prefs.setShowedMessageID(this, "addLogoButtonCancel", 1);
    }

    @Override
    protected String getSubject() {
        // A missing business name is replaced by an empty string in the formatted subject.
        String businessName = Prefs.getBusinessName(this);
        return getString(R.string.quotation_filename,
                mDocument.documentNumber,
                TextUtils.isEmpty(businessName) ? "" : businessName);
    }

    private void createFollowup() {
        // Runs only when automatic follow-ups are enabled. The due time is now plus the configured
        // number of days; with 7 days, a quotation sent at 10:00 gets a reminder a week later at
        // 10:00.
        if (Prefs.getQuotationsAutoCreateFollowup(this)) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, Prefs.getQuotationsAutoCreateFollowupDays(this));

            String title = getString(R.string.followup_something,
                    getString(R.string.quotation_title, mDocument.documentNumber) + " / " + mDocument.calculateGrandTotal());
            // The reminder belongs to the quotation's customer and is linked back to this document
            // by its id.
            Reminder reminder = new Reminder(mDocument.customerId, title, cal.getTime());
            reminder.linkedDocumentId = mDocument.getId();
            DbHelper.getInstance(this).addReminder(reminder);
        }
    }

    @Override
    protected void onDocumentSend(Intent chooserIntent) {

        String message = getString(R.string.quotation_send_message, Prefs.getBusinessName(this));
        // When credit is enabled, the credit text follows the message after three newlines.
        String text = Prefs.getQuotationIncludeCredit(this) ? message + "\n\n\n" + Prefs.getSendDocumentCreditText(this) : message;

        String to = Customer.getDefaultEmail(this, mDocument.customerId);
        // Builds a share intent from the customer's default phone number and email, the subject,
        // the text and the PDF in mUri as application/pdf, and hands it to the parent for sending.
        super.onDocumentSend(Utils.sendDocumentIntent(this,
                Customer.getDefaultPhoneNumberE164(this, mDocument.customerId),
                to, getSubject(), text, mUri, "application/pdf"));

        Analytics.logEvent(this, "Document Sent");

        // Only drafts are saved here. Because saving sets the status to "signed", re-sending the
        // same quotation later adds no second reminder or note.
        if (mIsNew) {
            createFollowup();
            saveDocument();
        }
    }

    @Override
    protected void onDocumentEdit() {
        // For a draft this button means save and exit. For a saved quotation it reopens the
        // quotation in QuotationCreateActivity and closes this preview.
        if (mIsNew) {
            createFollowup();
            saveDocument();

            setResult(Activity.RESULT_OK);
            finish();
        } else {
            super.onDocumentEdit();
            Intent intent = new Intent(this, QuotationCreateActivity.class);
            intent.putExtra(QUOTATION_ID, mDocument.getId());
            startActivity(intent);
            finish();
        }
    }

    private void saveDocument() {
        // If the customer is missing, the notes update is skipped, but the document is still
        // marked "signed" and saved.
        Customer customer = DbHelper.getInstance(this).getCustomer(mDocument.customerId);
        if (customer != null) {
            // The new note is the date prefix, the quotation title and the grand total, followed
            // by two HTML line breaks and then the customer's existing notes, cleaned with
            // Utils.fixHtml before it is stored.
            String notesHtml = EditNotesActivity.dateStringPrefix(this) + getString(R.string.quotation_title, mDocument.documentNumber);
            notesHtml += " / " + mDocument.calculateGrandTotal();
            notesHtml += "<br>\n<br>\n";
            notesHtml += customer.getNotesHtml();
            Customer.setNotesHtml(this, mDocument.customerId, Utils.fixHtml(notesHtml));
        }
        mDocument.status = "signed";
        mDocument.save(this);

        Toast.makeText(this, R.string.quotation_saved, Toast.LENGTH_SHORT).show();

        Prefs.setUsedFeature(this, "featureQuotation", 1);
    }

    /**
     * Builds the pages in a fixed order: title, item table, totals, comments and footer. Each
     * block is added to the current page and then checked with nextPageIfNeeded. On overflow, the
     * page is closed into the list and the block goes onto a new page. Only the first page is
     * created with createPage(context, true). The file is named "Q-" plus the document number plus
     * ".pdf".
     */
    private static Uri createQuotationPdf(Context context, Document doc) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ArrayList<ViewGroup> pages = new ArrayList<>();
        ViewGroup curPage = createPage(context, true);

        View titleView = inflater.inflate(R.layout.pdf_quotation_title, null);
        String quotationFor = context.getString(R.string.quotation_title, doc.documentNumber);
        ((TextView)titleView.findViewById(R.id.quotationTitle)).setText(quotationFor);
        String quotationTo = context.getString(R.string.quotation_to) + " " + doc.to;
        ((TextView)titleView.findViewById(R.id.quotationTo)).setText(quotationTo);
        curPage.addView(titleView);

        if (nextPageIfNeeded(curPage, titleView)) {
            pages.add(curPage);
            curPage = createPage(context, false);
            curPage.addView(titleView);
        }

        // The cast assumes the document holds a PriceInfo item; its currency, tax rate and flags
        // drive all the amounts below.
        Document.PriceInfo priceInfo = (Document.PriceInfo) doc.getItem(Document.PriceInfo.class);
        Currency currency = priceInfo.getCurrency();
        double tax = priceInfo.getTaxRate();
        boolean includeTotal = priceInfo.getIncludeTotal();
        boolean pricesIncludeTax = priceInfo.getPricesIncludeTax();

        // Quantities are printed with at most two decimals, so 2.5 shows as "2.5" and 3.0 as "3".
        DecimalFormat numberFormat = new DecimalFormat("#.##");
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        currencyFormat.setCurrency(currency);

        // The quantity and unit-price columns are shown only if at least one item has a nonzero
        // quantity; otherwise they are removed from the header and from every row, including rows
        // on later pages.
        boolean showQuantityAndAmountPerUnit = false;
        for (Document.Item item : doc.getItems(Document.QuotationItem.class)) {
            Document.QuotationItem quotationItem = (Document.QuotationItem) item;
            if (quotationItem.getQuantity() != 0) {
                showQuantityAndAmountPerUnit = true;
                break;
            }
        }

        TableLayout tableLayout = (TableLayout) inflater.inflate(R.layout.pdf_quotation_table, null);
        curPage.addView(tableLayout);

        if (!showQuantityAndAmountPerUnit) {
            TableRow rowTitle = tableLayout.findViewById(R.id.titleRow);
            rowTitle.removeView(tableLayout.findViewById(R.id.textViewQuantityTitle));
            rowTitle.removeView(tableLayout.findViewById(R.id.textViewAmountPerUnitTitle));
        }

        double subtotal = 0;
        int itemNumber = 1;

        // Table index for the next item row. It starts at 1, after the table's first child, and is
        // reset on each new page.
        int rowLayoutPosition = 1;
        for (Document.Item item : doc.getItems(Document.QuotationItem.class)) {
            Document.QuotationItem quotationItem = (Document.QuotationItem) item;

            double quantity = quotationItem.getQuantity();
            boolean isPriceEmpty = quotationItem.getIsPriceEmpty();
            double price = quotationItem.getPrice();
            String description = quotationItem.getDescription();

            TableRow row = (TableRow) inflater.inflate(R.layout.pdf_quotation_table_row, null);
            if (!showQuantityAndAmountPerUnit) {
                row.removeView(row.findViewById(R.id.textViewItemQuantity));
                row.removeView(row.findViewById(R.id.textViewItemAmountPerUnit));
            }
            ((TextView)row.findViewById(R.id.textViewItemNumber)).setText(String.format("%d", itemNumber));
            ((TextView)row.findViewById(R.id.textViewItemDescription)).setText(description);
            if (quantity != 0) {
                ((TextView)row.findViewById(R.id.textViewItemQuantity)).setText(numberFormat.format(quantity));
            }

            // Items with an empty price show no amount and add nothing to the subtotal.
            if (!isPriceEmpty) {
                double amountPerUnit = price;
                // When prices include tax, the tax is stripped first: a price of 120 at 20%
                // becomes 120 / 1.2 = 100.
                if (tax > 0 && pricesIncludeTax) {
                    double priceWithoutTax = amountPerUnit / ((100 + tax) / 100);
                    amountPerUnit = priceWithoutTax;
                }
                // With a quantity, the unit price is shown and the line amount becomes quantity ×
                // unit price, for example 3 × 100 = 300. Without one, the amount column shows the
                // unit price alone.
                if (quantity != 0) {
                    ((TextView) row.findViewById(R.id.textViewItemAmountPerUnit)).setText(currencyFormat.format(amountPerUnit));
                    amountPerUnit = quantity * amountPerUnit;
                }
                ((TextView) row.findViewById(R.id.textViewItemAmount)).setText(currencyFormat.format(amountPerUnit));

                subtotal += amountPerUnit;
            }
            tableLayout.addView(row, rowLayoutPosition);

            // When the row overflows, a new page gets a fresh table with the same trimmed header,
            // and the row is moved to index 1. The position is set to 1 and then incremented to 2
            // below, so the next item follows it.
            if (nextPageIfNeeded(curPage, row)) {
                pages.add(curPage);
                curPage = createPage(context, false);
                tableLayout = (TableLayout) inflater.inflate(R.layout.pdf_quotation_table, null);
                curPage.addView(tableLayout);

                if (!showQuantityAndAmountPerUnit) {
                    TableRow rowTitle = tableLayout.findViewById(R.id.titleRow);
                    rowTitle.removeView(tableLayout.findViewById(R.id.textViewQuantityTitle));
                    rowTitle.removeView(tableLayout.findViewById(R.id.textViewAmountPerUnitTitle));
                }
                tableLayout.addView(row, 1);
                rowLayoutPosition = 1;
            }
            ++itemNumber;
            ++rowLayoutPosition;
        }

        // Tax is charged on the pre-tax subtotal: 300 at 20% gives 60, and the grand total shown
        // below is 360.
        double taxAmount = subtotal * tax / 100;

        // A row with no text set, added before the totals, or on its own when totals are turned
        // off.
        TableRow row = (TableRow) inflater.inflate(R.layout.pdf_quotation_table_row, null);
        if (!showQuantityAndAmountPerUnit) {
            row.removeView(row.findViewById(R.id.textViewItemQuantity));
            row.removeView(row.findViewById(R.id.textViewItemAmountPerUnit));
        }
        if (!includeTotal) {
            tableLayout.addView(row);
            if (nextPageIfNeeded(curPage, row)) {
                pages.add(curPage);
                curPage = createPage(context, false);
                tableLayout = (TableLayout) inflater.inflate(R.layout.pdf_quotation_table, null);
                curPage.addView(tableLayout);

                if (!showQuantityAndAmountPerUnit) {
                    TableRow rowTitle = tableLayout.findViewById(R.id.titleRow);
                    rowTitle.removeView(tableLayout.findViewById(R.id.textViewQuantityTitle));
                    rowTitle.removeView(tableLayout.findViewById(R.id.textViewAmountPerUnitTitle));
                }
                tableLayout.addView(row);
            }
        } else {
            TableRow rowTotal = (TableRow) inflater.inflate(R.layout.pdf_quotation_table_row_subtotal, null);
            TableRow rowTotalTax = (TableRow) inflater.inflate(R.layout.pdf_quotation_table_row_subtotal, null);
            ((TextView) rowTotalTax.findViewById(R.id.textViewTotalTitle)).setText(R.string.quotation_tax);
            TableRow rowGrandTotal = (TableRow) inflater.inflate(R.layout.pdf_quotation_table_row_total, null);

            // With the two columns removed, each total's title cell spans 2 columns.
            if (!showQuantityAndAmountPerUnit) {
                TextView tv = rowTotal.findViewById(R.id.textViewTotalTitle);
                TableRow.LayoutParams lp = (TableRow.LayoutParams) tv.getLayoutParams();
                lp.span = 2;
                tv.setLayoutParams(lp);

                tv = rowTotalTax.findViewById(R.id.textViewTotalTitle);
                lp = (TableRow.LayoutParams) tv.getLayoutParams();
                lp.span = 2;
                tv.setLayoutParams(lp);

                tv = rowGrandTotal.findViewById(R.id.textViewTotalTitle);
                lp = (TableRow.LayoutParams) tv.getLayoutParams();
                lp.span = 2;
                tv.setLayoutParams(lp);
            }
            ((TextView)rowTotal.findViewById(R.id.textViewSubtotal)).setText(currencyFormat.format(subtotal));
            ((TextView)rowTotalTax.findViewById(R.id.textViewSubtotal)).setText(currencyFormat.format(taxAmount));
            ((TextView)rowGrandTotal.findViewById(R.id.textViewTotal)).setText(currencyFormat.format(subtotal + taxAmount));

            // With tax, the subtotal, tax and grand total rows are shown. Without tax, only the
            // grand total is shown, with the no-tax title. On overflow, the whole block moves to
            // the next page together, so the totals are never split.
            if (tax != 0) {
                ((TextView)rowGrandTotal.findViewById(R.id.textViewTotalTitle)).setText(R.string.quotation_total_with_tax);

                tableLayout.addView(row);
                tableLayout.addView(rowTotal);
                tableLayout.addView(rowTotalTax);
                tableLayout.addView(rowGrandTotal);

                if (nextPageIfNeeded(curPage, row, rowTotal, rowTotalTax, rowGrandTotal)) {
                    pages.add(curPage);
                    curPage = createPage(context, false);
                    tableLayout = (TableLayout) inflater.inflate(R.layout.pdf_quotation_table, null);
                    curPage.addView(tableLayout);

                    if (!showQuantityAndAmountPerUnit) {
                        TableRow rowTitle = tableLayout.findViewById(R.id.titleRow);
                        rowTitle.removeView(tableLayout.findViewById(R.id.textViewQuantityTitle));
                        rowTitle.removeView(tableLayout.findViewById(R.id.textViewAmountPerUnitTitle));
                    }
                    tableLayout.addView(row);
                    tableLayout.addView(rowTotal);
                    tableLayout.addView(rowTotalTax);
                    tableLayout.addView(rowGrandTotal);
                }
            } else {
                ((TextView)rowGrandTotal.findViewById(R.id.textViewTotalTitle)).setText(R.string.quotation_total_no_tax);

                tableLayout.addView(row);
                tableLayout.addView(rowGrandTotal);

                if (nextPageIfNeeded(curPage, row, rowGrandTotal)) {
                    pages.add(curPage);
                    curPage = createPage(context, false);
                    tableLayout = (TableLayout) inflater.inflate(R.layout.pdf_quotation_table, null);
                    curPage.addView(tableLayout);

                    if (!showQuantityAndAmountPerUnit) {
                        TableRow rowTitle = tableLayout.findViewById(R.id.titleRow);
                        rowTitle.removeView(tableLayout.findViewById(R.id.textViewQuantityTitle));
                        rowTitle.removeView(tableLayout.findViewById(R.id.textViewAmountPerUnitTitle));
                    }
                    tableLayout.addView(row);
                    tableLayout.addView(rowGrandTotal);
                }
            }
        }

        // The comments block is added only when the comments are non-empty.
        if (!TextUtils.isEmpty(doc.comments)) {
            View view = inflater.inflate(R.layout.pdf_quotation_comments, null);
            ((TextView)view.findViewById(R.id.textViewComments)).setText(doc.comments);
            curPage.addView(view);
            if (nextPageIfNeeded(curPage, view)) {
                pages.add(curPage);
                curPage = createPage(context, false);
                curPage.addView(view);
            }
        }

        View viewFooter = inflater.inflate(R.layout.pdf_quotation_footer, null);
        ((TextView)viewFooter.findViewById(R.id.textViewDate)).setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(doc.date.getTime()));
        ((TextView)viewFooter.findViewById(R.id.textViewValidUntil)).setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(doc.expireDate.getTime()));
        ((TextView)viewFooter.findViewById(R.id.textViewMessage)).setText(Prefs.getQuotationsFooterText(context));
        ((TextView)viewFooter.findViewById(R.id.textViewCredit)).setText(Prefs.getQuotationCreditText(context));
        // INVISIBLE rather than GONE keeps the credit area's space, so the footer layout stays the
        // same whether or not credit is shown.
        viewFooter.findViewById(R.id.credit).setVisibility(Prefs.getQuotationIncludeCredit(context) ? View.VISIBLE : View.INVISIBLE);
        ((ImageView) viewFooter.findViewById(R.id.imageView3)).setImageResource(R.mipmap.ic_launcher);
        curPage.addView(viewFooter);
        if (nextPageIfNeeded(curPage, viewFooter)) {
            pages.add(curPage);
            curPage = createPage(context, false);
            curPage.addView(viewFooter);
        }

        // The last page is always added, even when it holds only the moved footer.
        pages.add(curPage);

        String filename = "Q-" + doc.documentNumber + ".pdf";
        return createPdf(context, pages, filename);
    }
}
