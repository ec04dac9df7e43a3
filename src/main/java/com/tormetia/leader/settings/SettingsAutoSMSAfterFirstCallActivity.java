/*
 * Binds the automatic SMS screen to the after-first-call message preferences. There is one
 * feature, and each hook reads or writes the matching Prefs entry without looking at the feature
 * index. The credit text shown is the first-call one.
 */
package com.tormetia.leader.settings;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Prefs;

public class SettingsAutoSMSAfterFirstCallActivity extends SettingsAutoSMSActivity {
    @Override
    protected String getDescription(int feature) {
        return getString(R.string.menu_message_after_first_call_description);
    }

    @Override
    protected String getMessage() {
        // Passes false to the Prefs getter, as the other two screens do for their messages.
        return Prefs.getDoneCallMessage(this, false);
    }

    @Override
    protected String composeMessage() {
        return Prefs.composeDoneCallMessage(this);
    }

    @Override
    protected void setMessage(String message) {
        Prefs.setDoneCallMessage(this, message);
    }

    @Override
    protected boolean getEnabled(int feature) {
        return Prefs.getDoneCallMessageEnabled(this);
    }

    @Override
    protected void setEnabled(int feature, boolean enabled) {
        Prefs.setDoneCallMessageEnabled(this, enabled);
    }

    @Override
    protected String getCreditText() {
        return Prefs.getSmsFirstCallCreditText(this);
    }

    @Override
    protected boolean getIncludeCredit() {
        return Prefs.getDoneCallMessageIncludeCredit(this);
    }

    @Override
    protected void setIncludeCredit(boolean includeCredit) {
        Prefs.setDoneCallMessageIncludeCredit(this, includeCredit);
    }

    @Override
    protected int getFeatureCount() {
        // A single feature makes the base screen hide the second checkbox and read only index 0.
        return 1;
    }
}
