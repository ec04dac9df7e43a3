/*
 * Edits one customer's name and HTML notes and shows the customer's labels, with a link to the
 * label editor. It saves on OK, or on back after the user confirms. The customer comes from the
 * FIELD_CUSTOMER_ID extra, and the activity closes at once if none loads. When the
 * auto-insert-date preference is on, the first focus on the notes field prepends a grey date line,
 * and notesEdited ignores that insertion so it alone does not count as a change. Notes text is
 * read through getInputNotesText and converted with Utils.toHtml before it is compared or saved.
 */
package com.tormetia.leader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.ContactsManager;
import com.tormetia.leader.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditNotesActivity extends BaseActivity {

    public static final String FIELD_CUSTOMER_ID = "customerId";
    /**
     * When false or absent, the labels separator and labels section are hidden.
     */
    public static final String FIELD_INCLUDE_LABELS = "includeLabels";

    private static final int REQUEST_CODE_LABELS = 234;
    private static final int REQUEST_CODE_VOICE = 555;

    /**
     * Blank line placed between the inserted date and the earlier notes.
     */
    public static final String dateStringSuffix = "<br>\n<br>\n";

    private EditText mInputName;
    private EditText mInputNotes;
    private Customer mCustomer;
    /**
     * Date HTML prepended to the notes in this session, or null until that happens; once set, it
     * blocks a second insertion and lets notesEdited discount the date.
     */
    private String mDateAppendedToNotes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window resizes instead of being covered when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_notes);

        // views
        mInputName = findViewById(R.id.editTextName);
        mInputNotes = findViewById(R.id.editTextNotes);

        // labels
        boolean includeLabels = getIntent().getBooleanExtra(FIELD_INCLUDE_LABELS, false);
        findViewById(R.id.labelsSeperator).setVisibility(includeLabels ? View.VISIBLE : View.GONE);
        findViewById(R.id.labelsLayout).setVisibility(!includeLabels ? View.GONE : View.VISIBLE);

        // get customer id
        long customerId = getIntent().getLongExtra(FIELD_CUSTOMER_ID, -1);

        // load
        if (customerId != -1) {
            mCustomer = DbHelper.getInstance(this).getCustomer(customerId);
        }
        // A missing extra (-1) or an id with no customer ends the activity before any view is
        // filled.
        if (mCustomer == null) {
            finish();
            return;
        }

        // title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_edit_notes, mCustomer.getDisplayName(this)));
        }

        // data
        mInputName.setText(mCustomer.getName());
        mInputNotes.setText(Utils.fromHtml(mCustomer.getNotesHtml()));

        // autoInsertDate
        if (!Prefs.getNotesAutoInsertDate(this)) {
            // view5 is hidden when the date feature is off, and the focus listener also hides it
            // once the date has been inserted.
            findViewById(R.id.view5).setVisibility(View.GONE);
        }

        // customer name hint
        mInputName.setHint(TextUtils.equals(mCustomer.getStatus(), "lead") ? R.string.lead_name : R.string.customer_name);

        // voice button
        findViewById(R.id.imageButton5).setVisibility(View.GONE);

        // on notes field focus changed
        mInputNotes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // show/hide the voice button when the notes field is focused or loses focus
                Intent intentSearch = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // The voice button appears only when some activity can handle speech recognition;
                // otherwise it keeps the GONE state set in onCreate.
                if (intentSearch.resolveActivity(getPackageManager()) != null) {
                    findViewById(R.id.imageButton5).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                }

                // insert date
                if (Prefs.getNotesAutoInsertDate(EditNotesActivity.this) && hasFocus) {
                    // Runs once per activity: it prepends the date line and a blank line to the
                    // current notes and puts the cursor right after the date line, so new text
                    // goes above the old notes.
                    if (mDateAppendedToNotes == null) {
                        String notesHtml = Utils.toHtml(getInputNotesText());
                        String datePrefixHtml = dateStringPrefix(EditNotesActivity.this);
                        mDateAppendedToNotes = datePrefixHtml + dateStringSuffix;
                        mInputNotes.setText(Utils.fromHtml(mDateAppendedToNotes + notesHtml));
                        // The cursor offset is the rendered length of the date prefix (the date
                        // text plus its line break), not the length of its HTML.
                        mInputNotes.setSelection(Utils.fromHtml(datePrefixHtml).length());
                        findViewById(R.id.view5).setVisibility(View.GONE);
                    }
                }
            }
        });

        // handle focus on load
        handleFocus();

        // load labels
        loadLabels();
    }

    /**
     * Formats the current date, abbreviated and with the year, for the device locale, then wraps
     * it in a grey span followed by a line break; dateStringSuffix completes the separator.
     */
    public static String dateStringPrefix(Context context) {
        String dateString = DateUtils.formatDateTime(context, new Date().getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        return "<span style=\"color:#aaaaaa;\">" + dateString + "</span><br>\n";
    }

    /**
     * Focusing the notes field fires the focus listener, which may insert the date. That is why,
     * with auto date on, the notes cursor is left where the listener put it.
     */
    private void handleFocus() {
        // focus on the name field if empty, otherwise on the notes field
        if (TextUtils.isEmpty(mInputName.getText())) {
            mInputName.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mInputName, InputMethodManager.SHOW_IMPLICIT);

        } else {
            mInputNotes.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mInputNotes, InputMethodManager.SHOW_IMPLICIT);
        }

        // set name cursor position to the end
        mInputName.setSelection(mInputName.getText().length());

        // if date isn't auto inserted place notes cursor at the end
        if (!Prefs.getNotesAutoInsertDate(this)) {
            mInputNotes.setSelection(getInputNotesText().length());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked: with one customer the label editor writes to the
        // database itself, so the label chips are simply reloaded.
        if (requestCode == REQUEST_CODE_LABELS) {
            handleFocus();
            loadLabels();

        } else if (requestCode == REQUEST_CODE_VOICE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the first recognition result is used, appended to the end of the notes with
                // no separator.
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String voiceText = result.get(0);
                mInputNotes.setText(Utils.fromHtml(Utils.toHtml(getInputNotesText()) + voiceText));

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mInputNotes, InputMethodManager.SHOW_IMPLICIT);

                mInputNotes.setSelection(getInputNotesText().length());
            }
        }
    }

    /**
     * Rebuilds the label chips from the database with 2 dp side margins. The layout params are
     * read after addView, which gives the child default LinearLayout params. The no-labels text
     * shows only when the list is empty.
     */
    private void loadLabels() {
        List<Label> labels = mCustomer.getLabels(this);

        LinearLayout layout = findViewById(R.id.layoutLabels);
        layout.removeAllViews();

        int margin = Utils.dp2px(this, 2);

        boolean found = false;
        for (Label label : labels) {
            TextView textViewLabel = new TextView(this);
            label.configureTextView(textViewLabel, false);
            layout.addView(textViewLabel);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textViewLabel.getLayoutParams();
            params.setMargins(margin, 0, margin, 0);
            textViewLabel.setLayoutParams(params);

            found = true;
        }

        findViewById(R.id.textViewNoLabels).setVisibility(found ? View.GONE : View.VISIBLE);
    }

    /**
     * Writes the trimmed name every time, but writes the notes only when notesEdited reports a
     * change. A customer whose status is neither customer nor lead becomes a customer and gets an
     * add event. The contact sync receives a freshly read customer so it sees the values just
     * written. Every path shown returns true.
     */
    private boolean save() {
        String name = mInputName.getText().toString().trim();
        String notes = Utils.toHtml(getInputNotesText());
        DbHelper db = DbHelper.getInstance(this);

        mCustomer.setName(this, name);

        // notes
        if (notesEdited()) {
            mCustomer.setNotesHtml(this, notes);

            Analytics.logEvent(this, "Notes_Save");
            Prefs.setUsedFeature(this, "featureNotes", 1);
        }

        // change status
        if (!TextUtils.equals(mCustomer.getStatus(), "customer") && !TextUtils.equals(mCustomer.getStatus(), "lead")) {
            mCustomer.setStatus(this, "customer");
            db.insertEvent(mCustomer.getId(), "add", 0, null);
        }

        // sync to contacts
        ContactsManager.syncWithContacts(this, db.getCustomer(mCustomer.getId()), 0);

        return true;
    }

    /**
     * True when the trimmed name differs from the stored one (a null stored name counts as empty)
     * or when the notes changed.
     */
    private boolean edited() {
        String customerName = mCustomer.getName() != null ? mCustomer.getName() : "";
        if (!TextUtils.equals(mInputName.getText().toString().trim(), customerName)) {
            return true;

        } else if (notesEdited()) {
            return true;
        }

        return false;
    }

    /**
     * Compares the notes HTML with the stored HTML, but reports no change when the only difference
     * is the auto-inserted date, that is, when the trimmed rendered text equals the date line plus
     * the original notes.
     */
    private boolean notesEdited() {
        String initialNotes = mCustomer.getNotesHtml();
        boolean result = !TextUtils.equals(Utils.toHtml(getInputNotesText()), initialNotes);

        if (mDateAppendedToNotes != null) {
            if (TextUtils.equals(getInputNotesText().toString().trim(), Utils.fromHtml(mDateAppendedToNotes + initialNotes).toString().trim())) {
                return false;
            }
        }

        return result;
    }

    /**
     * Reads the field's live Editable with TYPE_TEXT_FLAG_NO_SUGGESTIONS added for the duration of
     * the read, then restores the original input type.
     */
    private Editable getInputNotesText() {
        int inputType = mInputNotes.getInputType();
        mInputNotes.setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Editable editable = mInputNotes.getText();
        mInputNotes.setInputType(inputType);
        return editable;
    }

    public void onNameClick(View view) {
        mInputName.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mInputName, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A one-element id array puts the label editor in per-customer mode, where it saves directly;
     * REQUEST_CODE_LABELS routes its return to onActivityResult, which refreshes the chips.
     */
    public void onLabelsClick(View view) {
        Intent intentLabels = new Intent(this, EditCustomerLabelsActivity.class);
        intentLabels.putExtra(EditCustomerLabelsActivity.FIELD_CUSTOMERS_IDS, new long[]{mCustomer.getId()});
        startActivityForResult(intentLabels, REQUEST_CODE_LABELS);
    }

    public void onNotesClick(View view) {
        mInputNotes.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mInputNotes, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onBackPressed() {
        // With no changes, back closes without a prompt; otherwise the dialog offers to save
        // (closing on success) or discard.
        if (!edited()) {
            super.onBackPressed();

        } else {
            new Utils.DialogAskIfSaveChanges().setOnSaveChanges(new Runnable() {
                @Override
                public void run() {
                    if (save()) finish();
                }
            }).setOnDiscardChanges(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }).show(this);
        }
    }

    public void onVoiceButtonClick(View view) {
        Intent intentSearch = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intentSearch.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intentSearch.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_notes));
        startActivityForResult(intentSearch, REQUEST_CODE_VOICE);
    }

    /**
     * OK saves only when something changed and closes in both cases.
     */
    public void onOkButtonClick(View view) {
        if (edited()) {
            if (save()) {
                finish();
            }
        } else {
            finish();
        }
    }

    public void onCancelButtonClick(View view) {
        finish();
    }
}
