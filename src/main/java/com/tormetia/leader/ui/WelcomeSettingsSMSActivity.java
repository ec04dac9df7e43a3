/*
 * Shows the last welcome screen, which previews the message text and asks whether to turn on the
 * automatic SMS messages. Yes enables all three message types; No disables them after an
 * explanatory dialog; skip leaves them unchanged. Every path ends in finishWelcome, which logs the
 * SMS choice, which business profile fields were filled and the sign-in type, then calls
 * WelcomeMainActivity.finishWelcome to enter the app.
 */
package com.tormetia.leader.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.tormetia.leader.R;
import com.tormetia.leader.db.BusinessProfile;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;

public class WelcomeSettingsSMSActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_settings_sms);

        // Shows the stored message text as a preview so the user sees it before choosing.
        String text = Prefs.getDoneCallMessage(this, false);
        ((TextView)findViewById(R.id.messageTextFirstCall)).setText(text);
    }

    public void onNoButtonClick(View view)
    {
        Prefs.setDoneCallMessageEnabled(this, false);
        Prefs.setMissedCallFromLeadMessageEnabled(this, false);
        Prefs.setMissedCallFromCustomerMessageEnabled(this, false);

        // Not cancelable, so this path finishes only through OK.
        new AlertDialog.Builder(this)
                .setMessage(R.string.welcome_settings_sms_no_message)
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finishWelcome(false);
                    }
                })
                .show();
    }

    public void onYesButtonClick(View view)
    {
        Prefs.setDoneCallMessageEnabled(this, true);
        Prefs.setMissedCallFromLeadMessageEnabled(this, true);
        Prefs.setMissedCallFromCustomerMessageEnabled(this, true);

        finishWelcome(true);
    }

    /**
     * Skipping leaves the message settings as they were, but the summary still reports SMS as
     * Disabled.
     */
    public void onBackButtonClick(View view)
    {
        Analytics.logEvent(this, "Welcome Flow Skip SMS");

        finishWelcome(false);
    }

    private void finishWelcome(boolean yes)
    {
        // Starts with "SMS Enabled, " or "SMS Disabled, ", appends each non-empty profile field
        // followed by ", ", then cuts the trailing separator. For example, Yes with only a name
        // and phone gives "SMS Enabled, Name, Phone Number".
        String details = "SMS ".concat(yes ? "Enabled, " : "Disabled, ");
        BusinessProfile bp = Prefs.getBusinessProfile(this);
        if (!TextUtils.isEmpty(bp.name))
            details += "Name, ";
        if (!TextUtils.isEmpty(bp.description))
            details += "Description, ";
        if (!TextUtils.isEmpty(bp.address))
            details += "Address, ";
        if (!TextUtils.isEmpty(bp.openHours))
            details += "Open Hours, ";
        if (!TextUtils.isEmpty(bp.phoneNumber))
            details += "Phone Number, ";
        if (!TextUtils.isEmpty(bp.email))
            details += "Email, ";
        if (details.length() > 2)
            details = details.substring(0, details.length() - 2);
        else
            details = "None";

        // "Anonymous" or "Signed-In" for a current Firebase user, "None" when nobody is signed in.
        String user;
        FirebaseUser fuser = FirebaseAuth.getInstance().getCurrentUser();
        if (fuser != null)
            user = fuser.isAnonymous() ? "Anonymous" : "Signed-In";
        else
            user = "None";

        Analytics.logEvent(this, "Welcome Flow Completed", Analytics.eventParams("Details Entered", details, "User", user));

        // Called last so the event is logged before MainActivity starts.
        WelcomeMainActivity.finishWelcome(this);
    }
}
