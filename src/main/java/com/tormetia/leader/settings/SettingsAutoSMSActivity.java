/*
 * Base screen for editing one automatic SMS text and the checkboxes that switch it on. Subclasses
 * supply the stored message, its composed default, the enabled flags, the credit line and the
 * feature count through the abstract hooks, while this class drives the views. The text field
 * stays read-only until Modify is tapped, and Save, Cancel or the back key end editing. The
 * message panel fades in or out as the checkboxes change whether any feature is enabled.
 */
package com.tormetia.leader.settings;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tormetia.leader.R;
import com.tormetia.leader.ui.BaseActivity;
import com.tormetia.leader.ui.UpgradeToProActivity;
import com.tormetia.leader.utils.Utils;

public abstract class SettingsAutoSMSActivity extends BaseActivity {
    /**
     * Request code for the business details screen; its result always reloads the message text.
     */
    private final static int REQ_EDIT_DETAILS = 100;
    private EditText mMessageText;
    /**
     * True while the message field is editable; back-key handling depends on it.
     */
    private boolean mEditing = false;
    private View mButtonsOkCancel;
    private Button mButtonReset;
    private Button mButtonEditDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_auto_sms);

        mButtonsOkCancel = findViewById(R.id.buttonsOkCancel);
        mButtonReset = findViewById(R.id.buttonReset);
        mButtonEditDetails = findViewById(R.id.buttonEditDetails);
        mMessageText = findViewById(R.id.messageText);

        // Must run after every view is looked up, since enableTextEdit touches each of them; it
        // starts the screen in read-only mode.
        enableTextEdit(false);

        mMessageText.setText(getMessage());

        TextView messageTextCredit = findViewById(R.id.messageTextCredit);
        // The credit line sits under the message after a leading newline and is hidden when the
        // subclass reports it excluded.
        messageTextCredit.setText("\n"+getCreditText());
        messageTextCredit.setVisibility(getIncludeCredit() ? View.VISIBLE : View.GONE);

        setupFeature(0);
        // Feature 1 is wired only when the subclass reports more than one feature; otherwise its
        // checkbox is hidden and never read.
        if (getFeatureCount() > 1)
            setupFeature(1);
        else {
            // Hide
            findViewById(R.id.checkBox2).setVisibility(View.GONE);
        }

        View messageView = findViewById(R.id.message);
        boolean enabled = (getEnabled(0) || (getFeatureCount() > 1 && getEnabled(1)));
        // Alpha is set directly, without animation, so that the first checkbox animation starts
        // from a value that matches.
        messageView.setAlpha(enabled ? 1 : 0);
        messageView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds the checkbox for feature 0 or 1. The listener is attached before setChecked, so if the
     * stored flag differs from the layout's check state, the listener fires at once and writes the
     * same flag back.
     */
    private void setupFeature(int feature) {
        View messageView = findViewById(R.id.message);
        CheckBox enableFeature = findViewById(feature == 0 ? R.id.checkBox1 : R.id.checkBox2);
        enableFeature.setText(getDescription(feature));
        enableFeature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEnabled(feature, isChecked);

                // The panel shows when either feature is on. The value captured here drives the
                // animator callbacks: when enabling, the view becomes visible as the fade-in
                // starts; when disabling, it is removed only after fading to zero.
                boolean enabled = (getEnabled(0) || (getFeatureCount() > 1 && getEnabled(1)));
                messageView.animate().alpha(enabled ? 1 : 0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (enabled) messageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!enabled) messageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
        enableFeature.setChecked(getEnabled(feature));
    }

    protected abstract String getDescription(int feature);

    protected abstract String getMessage();

    protected abstract String composeMessage();

    protected abstract void setMessage(String message);

    protected abstract boolean getEnabled(int feature);

    protected abstract void setEnabled(int feature, boolean enabled);

    protected abstract String getCreditText();

    protected abstract boolean getIncludeCredit();

    protected abstract void setIncludeCredit(boolean includeCredit);

    protected abstract int getFeatureCount();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_EDIT_DETAILS) {
            // Reloads regardless of resultCode, so backing out of the details screen also
            // refreshes the text.
            mMessageText.setText(getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // While editing, back never leaves the screen. An unchanged text just ends editing, and a
        // changed one first asks whether to save or discard.
        if (mEditing) {
            if (!mMessageText.getText().toString().equals(getMessage())) {
                new Utils.DialogAskIfSaveChanges().setOnSaveChanges(new Runnable() {
                    @Override
                    public void run() {
                        onSaveClick(null);
                    }
                }).setOnDiscardChanges(new Runnable() {
                    @Override
                    public void run() {
                        onCancelClick(null);
                    }
                }).show(this);
            } else {
                onCancelClick(null);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Ok/Cancel turns INVISIBLE rather than GONE so it keeps its layout space, while Reset and the
     * two other buttons swap with GONE.
     */
    private void enableTextEdit(boolean enable) {
        mEditing = enable;
        mMessageText.setClickable(enable);
        mMessageText.setCursorVisible(enable);
        mMessageText.setFocusable(enable);
        mMessageText.setFocusableInTouchMode(enable);
        if (enable) {
            // This call now works because EditText focusable is TRUE again.
            mMessageText.requestFocus();

            // Force keyboard to show
            InputMethodManager inputManager = ((InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE));
            inputManager.showSoftInput(mMessageText, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
            InputMethodManager inputManager = ((InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE));
            // Hides the keyboard through the field's window token when leaving edit mode.
            inputManager.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0);
        }

        mButtonsOkCancel.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);

        mButtonReset.setVisibility(enable ? View.VISIBLE : View.GONE);
        mButtonEditDetails.setVisibility(enable ? View.GONE : View.VISIBLE);

        Button buttonModifyText = findViewById(R.id.buttonModifyText);
        buttonModifyText.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    /**
     * Also called from the back-key dialog with a null view, which is never read.
     */
    public void onSaveClick(View view) {
        String message = mMessageText.getText().toString();
        // Text equal to the composed default is stored as null rather than as a copy of that text.
        if (message.equals(composeMessage())) setMessage(null);
        else setMessage(message);
        enableTextEdit(false);
    }

    public void onCancelClick(View view) {
        mMessageText.setText(getMessage());
        enableTextEdit(false);
    }

    public void onResetClick(View view) {
        // Only fills the field; nothing is stored until Save.
        mMessageText.setText(composeMessage());
    }

    public void onModifyTextClick(View view) {
        enableTextEdit(true);
    }

    public void onEditDetailsClick(View view) {
        // Opens the settings screen straight at the business details fragment through
        // EXTRA_SHOW_FRAGMENT.
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.BusinessDetailsPreferenceFragment.class.getName());
        startActivityForResult(intent, REQ_EDIT_DETAILS);
    }

    public void onCreditClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.prompt_remove_credit_message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks the subclass to drop the credit, then reads the flag back. If it is
                        // still true, the setter did not clear it, and the upgrade screen opens
                        // with reason "Remove Credit". Either way, the credit line's visibility
                        // follows the stored flag.
                        setIncludeCredit(false);
                        if (getIncludeCredit()) {
                            Intent i = new Intent(SettingsAutoSMSActivity.this, UpgradeToProActivity.class);
                            i.putExtra("reasonCode", "Remove Credit");
                            SettingsAutoSMSActivity.this.startActivity(i);
                        }
                        findViewById(R.id.messageTextCredit).setVisibility(getIncludeCredit() ? View.VISIBLE : View.GONE);
                    }
                })
                .setNeutralButton(android.R.string.no, null)
                .show();

    }


}
