/*
 * Tests the automatic SMS screens, each a separate activity that a main-settings preference
 * starts. open follows that started intent and builds the screen it names. Each test then checks
 * both the views (message area, credit line) and the values Prefs returns. The business name set
 * in setUp is appended to the default messages, so the expected texts depend on it.
 */
package com.tormetia.leader.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.UpgradeToProActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static com.tormetia.leader.settings.SettingsBackupTest.click;
import static com.tormetia.leader.settings.SettingsBackupTest.clickPreference;
import static com.tormetia.leader.settings.SettingsBackupTest.dialog;
import static com.tormetia.leader.settings.SettingsBackupTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAutoSMSTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        SettingsBackupTest.newProcess(app);
        Prefs.setWelcomeComplete(app, true);
        // Default messages end with a blank line and this name, for example "Thank you for
        // calling!\n\n" followed by the name.
        Prefs.setBusinessName(app, "Avi's Bikes");
    }

    // J23: the message after a first call: turn it on, write it, reset it to the default that follows the business details
    @Test
    public void j23_afterFirstCallMessage() throws Exception {
        Activity screen = open(R.string.pref_title_auto_sms_after_first_call);
        EditText message = screen.findViewById(R.id.messageText);
        // The message area stays hidden until the message is enabled, while the editable text is
        // already filled with the default.
        assertEquals(View.GONE, screen.findViewById(R.id.message).getVisibility());
        assertEquals("Thank you for calling!\n\nAvi's Bikes", message.getText().toString());

        screen.findViewById(R.id.checkBox1).performClick();
        // Idling lets any posted work from the checkbox run before the stored flag and visibility
        // are read.
        ShadowLooper.idleMainLooper();
        assertTrue(Prefs.getDoneCallMessageEnabled(app));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message).getVisibility());

        View root = screen.getWindow().getDecorView();
        // Modify puts the message into editing; the text is changed only after this tap, then
        // saved.
        click(root, app.getString(R.string.auto_sms_modify_text));
        message.setText("Thanks, Avi");
        click(root, app.getString(R.string.auto_sms_save));
        assertEquals("Thanks, Avi", Prefs.getDoneCallMessage(app, false));

        click(root, app.getString(R.string.auto_sms_modify_text));
        // Reset then save stores the default text again, so the stored message follows the
        // business details from here on.
        click(root, app.getString(R.string.auto_sms_reset));
        click(root, app.getString(R.string.auto_sms_save));
        // the business details screen, opened from here, changes the default message
        click(root, app.getString(R.string.auto_sms_edit_details));
        ShadowActivity.IntentForResult details = shadowOf(screen).getNextStartedActivityForResult();
        // The details screen is started for a result and named by EXTRA_SHOW_FRAGMENT, the same
        // extra SettingsActivity reads in the other tests.
        assertEquals(SettingsActivity.BusinessDetailsPreferenceFragment.class.getName(), details.intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        Prefs.setBusinessName(app, "Bella's Bikes");
        // The name is changed straight in Prefs, and even a cancelled result makes the screen
        // rebuild its default with the new name, both on screen and in storage.
        shadowOf(screen).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Thank you for calling!\n\nBella's Bikes", message.getText().toString());
        assertEquals(message.getText().toString(), Prefs.getDoneCallMessage(app, false));
    }

    // J23: each missed-call message has its own setting and text; back while editing asks to save; removing
    // the credit line opens the upgrade screen on the free plan and is taken when paid
    @Test
    public void j23_missedCallMessages() throws Exception {
        Activity lead = open(R.string.pref_title_auto_sms_after_missed_call_from_lead);
        lead.findViewById(R.id.checkBox1).performClick();
        click(lead.getWindow().getDecorView(), app.getString(R.string.auto_sms_modify_text));
        ((EditText) lead.findViewById(R.id.messageText)).setText("Call you soon");
        // Back with unsaved edits shows a dialog; saving there stores both the enabled flag and
        // the text and leaves the screen open.
        lead.onBackPressed();
        click(dialog(), app.getString(R.string.save_changes_action));
        assertTrue(Prefs.getMissedCallFromLeadMessageEnabled(app));
        assertEquals("Call you soon", Prefs.getMissedCallFromLeadMessage(app, false));
        assertFalse(lead.isFinishing());

        View credit = lead.findViewById(R.id.messageTextCredit);
        // Removing the credit line first asks for confirmation; on the free plan the yes answer
        // starts the upgrade screen and the credit line stays.
        credit.performClick();
        click(dialog(), app.getString(android.R.string.yes));
        assertEquals(UpgradeToProActivity.class.getName(), shadowOf(lead).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, credit.getVisibility());
        // Records a purchase as the billing callback does, so the same tap now hides the credit
        // line and stores false.
        Prefs.setPurchased(app, Prefs.getProSubscriptionProductID(app), System.currentTimeMillis());
        credit.performClick();
        click(dialog(), app.getString(android.R.string.yes));
        assertEquals(View.GONE, credit.getVisibility());
        assertFalse(Prefs.getMissedCallFromLeadMessageIncludeCredit(app));

        Activity customer = open(R.string.pref_title_auto_sms_after_missed_call_from_customer);
        // The customer message has its own enabled flag, still off after the lead message was
        // turned on.
        assertFalse(((CheckBox) customer.findViewById(R.id.checkBox1)).isChecked());
        customer.findViewById(R.id.checkBox1).performClick();
        assertTrue(Prefs.getMissedCallFromCustomerMessageEnabled(app));
        // Enabling it stores the customer intro string followed by the business name as its
        // default.
        assertEquals(app.getString(R.string.sms_intro_missed_call_from_customer) + "\n\nAvi's Bikes", Prefs.getMissedCallFromCustomerMessage(app, false));
    }

    /** From the main settings screen, as the user goes there. */
    private Activity open(int title) throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        // Cleared so the next started activity read below is the one the preference tap started.
        shadowOf(settings).clearNextStartedActivities();
        clickPreference(fragment(settings, PreferenceFragment.class), app.getString(title));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        shadowOf(settings).clearNextStartedActivities();
        // The class is loaded from the started intent's component; asSubclass fails with a
        // ClassCastException if it is not an Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Lets the new screen's posted work finish so its views hold their loaded values before
        // the test reads them.
        ShadowLooper.idleMainLooper();
        return screen;
    }
}
