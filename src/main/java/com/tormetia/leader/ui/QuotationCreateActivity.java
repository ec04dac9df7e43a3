/*
 * Edits a quotation Document through a form. onCreate loads or creates the document and its
 * PriceInfo, fills the fields and one row view per QuotationItem, and records formState() as the
 * baseline. save copies the form back, replaces the document's QuotationItems with the non-blank
 * rows in on-screen order, stores the document as a draft and resets the baseline. The date and
 * currency pickers write straight into the document and PriceInfo, while text fields and rows are
 * read only by save and formState. Preview saves first, so the preview activity loads by id
 * exactly what the form shows.
 */
package com.tormetia.leader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Document;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.Utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;

/**
 * Creates a quotation ("customer_id", -1 for none) or edits one ("quotation_id"). The quotation is
 * saved as a draft and shown in QuotationPreviewActivity, which saves or sends it; this screen
 * closes when the preview returns RESULT_OK.
 */
public class QuotationCreateActivity extends BaseActivity {

    public static final String FIELD_CUSTOMER_ID = "customer_id";
    public static final String FIELD_QUOTATION_ID = "quotation_id";

    /**
     * Matched only in onActivityResult, to recognise the return from the preview.
     */
    private static final int REQUEST_CODE_PREVIEW = 300;

    /**
     * A new quotation is valid for this many days from its date.
     */
    private static final int VALID_DAYS = 30;

    private Document mDocument;
    private Document.PriceInfo mPriceInfo;

    private EditText mInputNumber;
    private EditText mInputTo;
    private EditText mInputTitle;
    private EditText mInputContent;
    private EditText mInputComments;
    private EditText mInputTax;
    private CheckBox mCheckBoxPricesIncludeTax;
    private CheckBox mCheckBoxIncludeTotal;
    private LinearLayout mLayoutItems;

    /**
     * The form as last loaded or saved, to tell whether Back should offer to save.
     */
    private String mSavedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotation_create);

        // views
        mInputNumber = findViewById(R.id.editTextNumber);
        mInputTo = findViewById(R.id.editTextTo);
        mInputTitle = findViewById(R.id.editTextTitle);
        mInputContent = findViewById(R.id.editTextContent);
        mInputComments = findViewById(R.id.editTextComments);
        mInputTax = findViewById(R.id.editTextTax);
        mCheckBoxPricesIncludeTax = findViewById(R.id.checkBoxPricesIncludeTax);
        mCheckBoxIncludeTotal = findViewById(R.id.checkBoxIncludeTotal);
        mLayoutItems = findViewById(R.id.layoutItems);

        // load
        long quotationId = getIntent().getLongExtra(FIELD_QUOTATION_ID, 0);
        // An id of 0 or below, including a missing extra, takes the new-quotation branch.
        if (quotationId > 0) {
            mDocument = Document.fromId(this, quotationId);
            if (mDocument == null) {
                finish();
                return;
            }
            // A quotation that was already saved or sent stays as it is. Editing it makes a new
            // draft with the next number.
            if (!TextUtils.equals(mDocument.status, Document.STATUS_DRAFT)) {
                mDocument.cloneDocument();
                mDocument.status = Document.STATUS_DRAFT;
                mDocument.documentNumber = nextNumber();
            }
        } else {
            mDocument = new Document(Document.DOCUMENT_TYPE_QUOTATION);
            // The default is -1, and the customer is looked up only for ids above 0, so a missing
            // or zero id leaves the To field empty.
            mDocument.customerId = getIntent().getLongExtra(FIELD_CUSTOMER_ID, -1);
            mDocument.documentNumber = nextNumber();
            Customer customer = mDocument.customerId > 0 ? DbHelper.getInstance(this).getCustomer(mDocument.customerId) : null;
            if (customer != null) {
                mDocument.to = customer.getDisplayName(this);
            }
        }

        // A new quotation, or a new copy, is dated today. Save needs both dates.
        if (mDocument.isNew()) {
            Calendar cal = Calendar.getInstance();
            mDocument.date = cal.getTime();
            // Calendar.add carries over year ends. For example, a date on day 350 of the year
            // expires 30 days later in the following year.
            cal.add(Calendar.DAY_OF_YEAR, VALID_DAYS);
            mDocument.expireDate = cal.getTime();
        }

        // The preview reads the price info, so every quotation keeps one.
        mPriceInfo = (Document.PriceInfo) mDocument.getItem(Document.PriceInfo.class);
        if (mPriceInfo == null) {
            mPriceInfo = new Document.PriceInfo();
            mPriceInfo.setCurrency(Prefs.getAppCurrency(this));
            // Defaults for a quotation without price info: the app currency, no tax, prices
            // without tax, and a total shown.
            mPriceInfo.setTaxRate(0);
            mPriceInfo.setPricesIncludeTax(false);
            mPriceInfo.setIncludeTotal(true);
            mDocument.addItem(mPriceInfo);
        }

        // title
        setTitle(getString(R.string.quotation_title, mDocument.documentNumber));

        // data
        mInputNumber.setText(mDocument.documentNumber);
        mInputTo.setText(mDocument.to);
        mInputTitle.setText(mDocument.title);
        mInputContent.setText(mDocument.content);
        mInputComments.setText(mDocument.comments);
        // A zero rate is shown as an empty field. An empty field parses back to 0 through the
        // ParseException fallback, so the zero survives a save.
        mInputTax.setText(mPriceInfo.getTaxRate() != 0 ? formatNumber(mPriceInfo.getTaxRate()) : "");
        mCheckBoxPricesIncludeTax.setChecked(mPriceInfo.getPricesIncludeTax());
        mCheckBoxIncludeTotal.setChecked(mPriceInfo.getIncludeTotal());
        showDates();
        showCurrency();

        // items, with one empty row to start a new quotation
        for (Document.Item item : mDocument.getItems(Document.QuotationItem.class)) {
            addItemView((Document.QuotationItem) item);
        }
        // An edited quotation whose rows were all blank also gets one empty row, since blank rows
        // were dropped when it was saved.
        if (mLayoutItems.getChildCount() == 0) {
            addItemView(new Document.QuotationItem());
        }

        // Taken after every row view is added, so the initial rows count as unchanged.
        mSavedState = formState();
    }

    private String nextNumber() {
        // Example: with 41 as the greatest stored quotation number this gives "42".
        return String.valueOf(DbHelper.getInstance(this).getQuotationGreatestNumber() + 1);
    }

    private void showDates() {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        ((TextView) findViewById(R.id.textViewDate)).setText(format.format(mDocument.date));
        ((TextView) findViewById(R.id.textViewExpireDate)).setText(format.format(mDocument.expireDate));
    }

    private void showCurrency() {
        Currency currency = mPriceInfo.getCurrency();
        ((TextView) findViewById(R.id.textViewCurrency)).setText(currency.getCurrencyCode() + " " + currency.getSymbol());
    }

    private void addItemView(Document.QuotationItem item) {
        // Inflated against mLayoutItems for its layout params but not attached; addView below
        // attaches it.
        final View view = getLayoutInflater().inflate(R.layout.list_item_quotation_item, mLayoutItems, false);
        ((EditText) view.findViewById(R.id.editTextDescription)).setText(item.getDescription());
        ((EditText) view.findViewById(R.id.editTextQuantity)).setText(item.getQuantity() != 0 ? formatNumber(item.getQuantity()) : "");
        ((EditText) view.findViewById(R.id.editTextPrice)).setText(item.getIsPriceEmpty() ? "" : formatNumber(item.getPrice()));
        view.findViewById(R.id.imageButtonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the view is removed; the item leaves the document at the next save, which
                // rebuilds the items from the remaining rows.
                mLayoutItems.removeView(view);
            }
        });
        mLayoutItems.addView(view);
    }

    /**
     * Numbers are typed in NumericEditText, with the device's decimal separator, or a comma where
     * that separator is the Arabic one.
     */
    private static double parseNumber(String text) {
        // With a dot separator, "12,5" becomes "12.5" and parses as 12.5. NumberFormat.parse reads
        // the longest valid prefix, so "7 kg" gives 7, while text with no leading number throws
        // and gives 0.
        text = text.trim().replace(',', DecimalFormatSymbols.getInstance().getDecimalSeparator());
        try {
            return NumberFormat.getInstance().parse(text).doubleValue();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String formatNumber(double value) {
        // "0.##" keeps at most two decimals and drops trailing zeros: 3.0 gives "3", 2.5 gives
        // "2.5", and 1.256 gives "1.26". An Arabic decimal separator is written as a comma, which
        // parseNumber maps back.
        return new DecimalFormat("0.##").format(value).replace('\u066B', ',');
    }

    private static String text(View view, int id) {
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }

    /**
     * Everything the form shows, in one string.
     */
    private String formState() {
        StringBuilder sb = new StringBuilder();
        // The string is only compared for equality with mSavedState, so values need no escaping.
        // The dates are included so a changed date also triggers the save prompt.
        sb.append(mInputNumber.getText()).append('\n').append(mInputTo.getText()).append('\n')
                .append(mInputTitle.getText()).append('\n').append(mInputContent.getText()).append('\n')
                .append(mInputComments.getText()).append('\n').append(mInputTax.getText()).append('\n')
                .append(mCheckBoxPricesIncludeTax.isChecked()).append(mCheckBoxIncludeTotal.isChecked())
                .append(mPriceInfo.data1).append(mDocument.date.getTime()).append(mDocument.expireDate.getTime());
        // Rows are appended in screen order, so adding or removing a row changes the state even
        // when the other fields are unchanged.
        for (int i = 0; i < mLayoutItems.getChildCount(); i++) {
            View view = mLayoutItems.getChildAt(i);
            sb.append('\n').append(text(view, R.id.editTextDescription)).append('\n')
                    .append(text(view, R.id.editTextQuantity)).append('\n').append(text(view, R.id.editTextPrice));
        }
        return sb.toString();
    }

    /**
     * Copies the form into the quotation and saves it as a draft. Rows left blank are dropped,
     * and an empty price is kept as no price.
     */
    private void save() {
        String number = mInputNumber.getText().toString().trim();
        // An emptied number field falls back to the next free number instead of saving a blank
        // number.
        mDocument.documentNumber = TextUtils.isEmpty(number) ? nextNumber() : number;
        mDocument.to = mInputTo.getText().toString().trim();
        mDocument.title = mInputTitle.getText().toString().trim();
        mDocument.content = mInputContent.getText().toString().trim();
        mDocument.comments = mInputComments.getText().toString().trim();
        mDocument.status = Document.STATUS_DRAFT;

        mPriceInfo.setTaxRate(parseNumber(mInputTax.getText().toString()));
        mPriceInfo.setPricesIncludeTax(mCheckBoxPricesIncludeTax.isChecked());
        mPriceInfo.setIncludeTotal(mCheckBoxIncludeTotal.isChecked());

        // All existing quotation items are dropped first, so rows deleted on screen leave the
        // document and the kept rows get fresh orders starting at 0.
        for (Document.Item item : mDocument.getItems(Document.QuotationItem.class)) {
            mDocument.removeItem(item);
        }
        int order = 0;
        for (int i = 0; i < mLayoutItems.getChildCount(); i++) {
            View view = mLayoutItems.getChildAt(i);
            String description = text(view, R.id.editTextDescription);
            String quantity = text(view, R.id.editTextQuantity);
            String price = text(view, R.id.editTextPrice);
            // A row counts as blank only if all three fields are empty after trimming. A row with
            // just a price is kept with an empty description and quantity 0.
            if (TextUtils.isEmpty(description) && TextUtils.isEmpty(quantity) && TextUtils.isEmpty(price)) {
                continue;
            }

            Document.QuotationItem item = new Document.QuotationItem();
            item.setOrder(order++);
            item.setDescription(description);
            item.setQuantity(parseNumber(quantity));
            // An empty price sets the flag instead of storing 0, so addItemView shows the price
            // field empty again when the quotation is reopened.
            if (TextUtils.isEmpty(price)) {
                item.setIsPriceEmpty(true);
            } else {
                item.setPrice(parseNumber(price));
            }
            mDocument.addItem(item);
        }

        mDocument.save(this);
        // The baseline is reset after saving, so returning from the preview and pressing Back
        // prompts only for changes made since.
        mSavedState = formState();
    }

    public void onDateClick(View view) {
        pickDate(true);
    }

    public void onExpireDateClick(View view) {
        pickDate(false);
    }

    private void pickDate(final boolean date) {
        Calendar cal = Calendar.getInstance();
        // The dialog opens on the date currently set for whichever field was tapped.
        cal.setTime(date ? mDocument.date : mDocument.expireDate);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar selectedDate = Calendar.getInstance();
                // Starting from the stored date keeps its time of day; only the year, month and
                // day are replaced.
                selectedDate.setTime(date ? mDocument.date : mDocument.expireDate);
                selectedDate.set(year, month, day);
                if (date) {
                    mDocument.date = selectedDate.getTime();
                } else {
                    mDocument.expireDate = selectedDate.getTime();
                }
                showDates();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
    }

    public void onCurrencyClick(View view) {
        // Sorted by currency code. The dialog index "which" refers to this same sorted list, so it
        // picks the currency shown at that position.
        final ArrayList<Currency> currencies = new ArrayList<>(Currency.getAvailableCurrencies());
        Collections.sort(currencies, new Comparator<Currency>() {
            @Override
            public int compare(Currency c1, Currency c2) {
                return c1.getCurrencyCode().compareTo(c2.getCurrencyCode());
            }
        });
        String[] items = new String[currencies.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = currencies.get(i).getCurrencyCode() + " - " + currencies.get(i).getDisplayName();
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.quotation_create_currency)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPriceInfo.setCurrency(currencies.get(which));
                        showCurrency();
                    }
                })
                .show();
    }

    public void onAddItemClick(View view) {
        addItemView(new Document.QuotationItem());
    }

    public void onPreviewButtonClick(View view) {
        // The draft is written before the preview starts, because the preview is given only the
        // document id.
        save();

        Intent intent = new Intent(this, QuotationPreviewActivity.class);
        intent.putExtra(QuotationPreviewActivity.QUOTATION_ID, mDocument.getId());
        startActivityForResult(intent, REQUEST_CODE_PREVIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The preview saved, sent or deleted the quotation. Any other return comes back here to
        // go on editing the draft.
        if (requestCode == REQUEST_CODE_PREVIEW && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Any difference from the last loaded or saved form, including a row removed or a picker
        // change, leads to the save-or-discard dialog.
        if (TextUtils.equals(formState(), mSavedState)) {
            super.onBackPressed();

        } else {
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

    public void onCancelButtonClick(View view) {
        finish();
    }
}
