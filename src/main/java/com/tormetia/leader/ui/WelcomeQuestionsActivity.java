/*
 * Reuses one activity for three welcome stages, chosen by the "stage" extra: 0 asks for the
 * business name and description, 1 for the address and opening hours, and 2 for the phone and
 * email, with an optional WhatsApp checkbox. onCreate sets the title, the two inputs and the
 * checkbox for the stage and prefills them from Prefs. next saves the stage's inputs to Prefs and
 * starts a new instance for the following stage, so each stage stays on the back stack. After
 * stage 2, or when a stage is skipped, the flow moves on to WelcomeSettingsSMSActivity.
 */
package com.tormetia.leader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.PermissionsManager;
import com.tormetia.leader.utils.Utils;

public class WelcomeQuestionsActivity extends BaseActivity
{
    /**
     * 0, 1 or 2 from the intent; a missing extra gives 0. Any other value matches no case, so the
     * layout's defaults stay in place.
     */
    private int mStage;
    private EditText mInput1;
    private EditText mInput2;
    private CheckBox mCheckbox;

    /**
     * Kept per instance, so the empty-name warning appears at most once on each stage 0 screen.
     */
    private boolean mShowedMessage = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_questions);

        TextView textView = findViewById(R.id.textView6);
        TextView textViewLeaveBlank = findViewById(R.id.textViewLeaveBlank);
        mInput1 = findViewById(R.id.input1);
        mInput2 = findViewById(R.id.input2);
        mCheckbox = findViewById(R.id.checkBox);

        mStage = getIntent().getIntExtra("stage", 0);
        switch (mStage)
        {
            case 0:
                textView.setText(R.string.welcome_title_business_name);
                textViewLeaveBlank.setVisibility(View.GONE);
                mCheckbox.setVisibility(View.GONE);

                mInput1.setText(Prefs.getBusinessName(this));
                mInput1.setHint(R.string.business_name);
                mInput1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                        InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

                mInput2.setText(Prefs.getBusinessDesc(this));
                mInput2.setHint(R.string.business_description);
                mInput2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                break;
            case 1:
                textView.setText(R.string.welcome_title_business_details);
                // Only stage 1 shows the leave-blank note; next saves the address and hours
                // without checking them.
                textViewLeaveBlank.setVisibility(View.VISIBLE);
                mCheckbox.setVisibility(View.GONE);

                mInput1.setText(Prefs.getBusinessAddress(this));
                mInput1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                        InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                mInput1.setHint(R.string.address);

                mInput2.setText(Prefs.getBusinessOpen(this));
                mInput2.setHint(R.string.opening_hours);
                mInput2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                        InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
            case 2:
                textView.setText(R.string.welcome_title_contact_details);
                textViewLeaveBlank.setVisibility(View.GONE);
                mCheckbox.setVisibility(View.GONE);
                // The checkbox appears only when WhatsApp is installed; when it is hidden or
                // unchecked, next saves null as the WhatsApp number.
                if (Utils.isWhatsAppInstalled(this))
                {
                    mCheckbox.setVisibility(View.VISIBLE);
                    mCheckbox.setText(R.string.phone_also_for_whatsup);
                }

                mInput1.setText(Prefs.getBusinessPhone(this));
                mInput1.setHint(R.string.phone_number);
                mInput1.setInputType(InputType.TYPE_CLASS_PHONE);

                mInput2.setText(Prefs.getBusinessEmail(this));
                mInput2.setHint(R.string.email);
                mInput2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                // The device's own number is read only when no phone is stored and both SMS and
                // phone permissions are granted; getLine1Number may return null, which is checked
                // next.
                boolean hasPermissions = (PermissionsManager.hasSMSPermissions(this) && PermissionsManager.hasPhonePermissions(this));
                String phone = Prefs.getBusinessPhone(this);
                if (phone.length() == 0 && hasPermissions)
                    phone = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                if (phone != null)
                    mInput1.setText(Utils.formatPhoneNumber(this, Prefs.getSimCardsDefaultSimSubscriptionId(this), phone));
                break;
        }

        // Puts the cursor after any prefilled text.
        mInput1.setSelection(mInput1.getText().length());
        mInput1.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mInput2.setSelection(mInput2.getText().length());
        mInput2.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        mInput1.requestFocus();
        // Only the last visible input gets this listener, so Next there moves to the next stage;
        // Next on the first input keeps the system's default focus move.
        EditText viewToOverrideEnterKey = mInput1;
        if (mInput2.getVisibility() == View.VISIBLE)
            viewToOverrideEnterKey = mInput2;

        viewToOverrideEnterKey.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Other actions return false so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    next();
                    return true;
                }
                return false;
            }
        });
    }

    public void onNextButtonClick(View view)
    {
        next();
    }

    /**
     * Skips the remaining stages and goes straight to the SMS settings without saving this stage;
     * the event names the stage, for example "Welcome Flow Skip Stage 1".
     */
    public void onBackButtonClick(View view)
    {
        Analytics.logEvent(this, "Welcome Flow Skip Stage " + Integer.toString(mStage));

        startActivity(new Intent(this, WelcomeSettingsSMSActivity.class));
    }

    private void next()
    {
        // The first Next from input1 only moves focus to input2, so both fields are seen before
        // the stage is saved.
        if (mInput2.getVisibility() == View.VISIBLE && mInput1.isFocused())
        {
            mInput2.requestFocus();
            return;
        }

        Intent intent = new Intent(this, WelcomeQuestionsActivity.class);

        switch (mStage)
        {
            case 0:
                String businessName = mInput1.getText().toString().trim();
                // On the first empty name a message is shown and the stage stays. A second attempt
                // with the name still empty saves it empty and continues.
                if (TextUtils.isEmpty(businessName) && !mShowedMessage) // don't nag user again if they really don't want to fill
                {
                    mShowedMessage = true;
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.pref_header_business_profile_summary)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                    mInput1.requestFocus();
                    return;
                }
                Prefs.setBusinessName(this, businessName);
                // The description is saved as typed, without trimming.
                Prefs.setBusinessDesc(this, mInput2.getText().toString());

                intent.putExtra("stage", 1);
                break;
            case 1:
                Prefs.setBusinessAddress(this, mInput1.getText().toString());
                Prefs.setBusinessOpen(this, mInput2.getText().toString());

                intent.putExtra("stage", 2);
                break;
            case 2:
                String phone = mInput1.getText().toString();
                // The phone is formatted the same way as the prefill before saving, and that same
                // string is stored as the WhatsApp number when the box is checked.
                phone = Utils.formatPhoneNumber(this, Prefs.getSimCardsDefaultSimSubscriptionId(this), phone);
                Prefs.setBusinessPhone(this, phone);
                Prefs.setBusinessWhatsAppNumber(this, mCheckbox.isChecked() ? phone : null);
                Prefs.setBusinessEmail(this, mInput2.getText().toString());

                // The last stage replaces the next-stage intent with the SMS settings screen.
                intent = new Intent(this, WelcomeSettingsSMSActivity.class);
                break;
        }

        // Earlier stages are not finished, so pressing back returns to them.
        startActivity(intent);
    }
}
