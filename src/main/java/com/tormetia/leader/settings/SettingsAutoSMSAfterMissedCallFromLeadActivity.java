/*
 * Binds the automatic SMS screen to the preferences for the message sent after a missed call from
 * a lead. Its single feature maps each hook to the matching Prefs entry and ignores the feature
 * index.
 */
package com.tormetia.leader.settings;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Prefs;

public class SettingsAutoSMSAfterMissedCallFromLeadActivity extends SettingsAutoSMSActivity {
    @Override
    protected String getDescription(int feature) {
        return getString(R.string.menu_message_after_missed_call_from_lead_description);
    }

    @Override
    protected String getMessage() {
        return Prefs.getMissedCallFromLeadMessage(this, false);
    }

    @Override
    protected String composeMessage() {
        return Prefs.composeMissedCallFromLeadMessage(this);
    }

    @Override
    protected void setMessage(String message) {
        Prefs.setMissedCallFromLeadMessage(this, message);
    }

    @Override
    protected boolean getEnabled(int feature) {
        return Prefs.getMissedCallFromLeadMessageEnabled(this);
    }

    @Override
    protected void setEnabled(int feature, boolean enabled) {
        Prefs.setMissedCallFromLeadMessageEnabled(this, enabled);
    }

    @Override
    protected String getCreditText() {
        // Same credit text as the customer screen, though whether it is included is stored
        // separately for leads.
        return Prefs.getSmsMissedCallCreditText(this);
    }

    @Override
    protected boolean getIncludeCredit() {
        return Prefs.getMissedCallFromLeadMessageIncludeCredit(this);
    }

    @Override
    protected void setIncludeCredit(boolean includeCredit) {
        Prefs.setMissedCallFromLeadMessageIncludeCredit(this, includeCredit);
    }

    @Override
    protected int getFeatureCount() {
        // With one feature, only the first checkbox is shown and wired.
        return 1;
    }
}
