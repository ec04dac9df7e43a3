/*
 * Drives the settings activity through its preference lists and dialogs, then checks what Prefs
 * returns, so each assertion reads the stored value the app uses and not only what the screen
 * shows. Each test reaches a screen through open, which builds a new SettingsActivity and records
 * it in the settings field; assertUpgrade and later fragment lookups read that field, so open must
 * run before them. Clicking, dialog and fragment lookup come from SettingsBackupTest's static
 * helpers. setUp resets the process-wide instances through its newProcess before any screen is
 * built.
 */
package com.tormetia.leader.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.telephony.SubscriptionManager;
import android.widget.EditText;
import android.widget.ListView;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.ui.UpgradeToProActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Currency;
import java.util.Locale;

import static com.tormetia.leader.settings.SettingsBackupTest.click;
import static com.tormetia.leader.settings.SettingsBackupTest.clickPreference;
import static com.tormetia.leader.settings.SettingsBackupTest.dialog;
import static com.tormetia.leader.settings.SettingsBackupTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Context app;
    /**
     * Replaced by every call to open. It therefore always refers to the most recently opened
     * settings activity, whose started intents assertUpgrade reads.
     */
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Providers are installed first, then the database, Firebase and WorkManager instances are
        // rebuilt, and only then is the welcome flag written, so no screen opens before the
        // welcome flow counts as done.
        StartApp.installProviders();
        SettingsBackupTest.newProcess(app);
        Prefs.setWelcomeComplete(app, true);
    }

    // J22: settings changed on each screen, opened the way its callers open it, are what the app then reads
    @Test
    public void j22_changedSettingsAreWhatTheAppReads() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Two active subscriptions are registered: ids 3 and 7 in slots 0 and 1. The SIM
        // preference lists them, and the test grants phone-state permission so they can be read.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setDisplayName("Home").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setDisplayName("Work").buildSubscriptionInfo());

        PreferenceFragment main = open(null);
        // A single tap toggles each checkbox. The assertions below show that auto-insert-date
        // starts on and ends off, and that the contacts option starts off and ends on.
        clickPreference(main, app.getString(R.string.pref_title_notes_auto_insert_date));
        clickPreference(main, app.getString(R.string.pref_title_leads_contacts));
        clickPreference(main, app.getString(R.string.pref_title_sim_card));
        // The entry for slot index 1 reads "SIM 2 (Work)", and choosing it stores the subscription
        // id 7, not the slot number.
        click(dialog(), "SIM 2 (Work)");
        assertFalse(Prefs.getNotesAutoInsertDate(app));
        assertTrue(Prefs.getLeadsIncludeIncomingOutgoingCallFromContact(app));
        assertEquals(7, Prefs.getSimCardsDefaultSimSubscriptionId(app));

        clickPreference(main, app.getString(R.string.pref_title_business_details));
        // Business details opens inside the same activity, so its fragment is looked up in
        // settings rather than through a new open.
        PreferenceFragment business = fragment(settings, SettingsActivity.BusinessDetailsPreferenceFragment.class);
        type(business, app.getString(R.string.business_name), "Avi's Bikes");
        assertEquals("Avi's Bikes", Prefs.getBusinessName(app));
        // The summary is updated to the typed value as well as the stored preference.
        assertEquals("Avi's Bikes", business.findPreference("businessName").getSummary());

        // Opening by fragment class puts the class name in EXTRA_SHOW_FRAGMENT, which is how
        // callers other than the main list reach a screen.
        PreferenceFragment quotations = open(SettingsActivity.QuotationsPreferenceFragment.class);
        clickPreference(quotations, app.getString(R.string.pref_title_quotations_auto_create_followup_days));
        // The dialog entry "2 weeks" is stored as 14 days.
        click(dialog(), "2 weeks");
        assertEquals(14, Prefs.getQuotationsAutoCreateFollowupDays(app));
    }

    // Website, logo and removing the quotation credit: the upgrade screen on the free plan, taken when paid
    @Test
    public void proSettingsNeedPaidPlan() {
        PreferenceFragment business = open(SettingsActivity.BusinessDetailsPreferenceFragment.class);
        type(business, app.getString(R.string.pref_title_business_website), "https://bikes.example");
        assertUpgrade(UpgradeToProActivity.REASON_WEBSITE);
        clickPreference(business, app.getString(R.string.pref_title_business_logo));
        assertUpgrade(UpgradeToProActivity.REASON_LOGO);
        PreferenceFragment quotations = open(SettingsActivity.QuotationsPreferenceFragment.class);
        clickPreference(quotations, app.getString(R.string.pref_title_quotation_include_credit));
        assertUpgrade(UpgradeToProActivity.REASON_REMOVE_CREDIT);
        // The refused tap leaves the credit checkbox checked.
        assertTrue(((CheckBoxPreference) quotations.findPreference(Prefs.KEY_QUOTATION_INCLUDE_CREDIT)).isChecked());

        // as the billing callback records a purchase
        Prefs.setPurchased(app, Prefs.getProSubscriptionProductID(app), System.currentTimeMillis());
        // The website typed before the purchase was never stored.
        assertEquals("", Prefs.getBusinessProfile(app).website);
        clickPreference(quotations, app.getString(R.string.pref_title_quotation_include_credit));
        assertFalse(Prefs.getQuotationIncludeCredit(app));
        business = open(SettingsActivity.BusinessDetailsPreferenceFragment.class);
        type(business, app.getString(R.string.pref_title_business_website), "https://bikes.example");
        assertEquals("https://bikes.example", Prefs.getBusinessProfile(app).website);
    }

    // J22: language and currency; the languages offered are those the app holds texts for; picking the language
    // already in use restarts nothing
    @Test
    public void j22_languageAndCurrency() {
        clickPreference(open(null), app.getString(R.string.pref_title_language));
        ListView languages = fragment(settings, SettingsLocaleFragment.class).getView().findViewById(android.R.id.list);
        // The language list holds exactly one entry, the single locale the app ships texts for.
        assertEquals(1, languages.getCount());
        Locale english = new Locale("en");
        // Each language is listed under its name in its own language, which is why the display
        // name is taken with english as the display locale.
        click(fragment(settings, SettingsLocaleFragment.class).getView(), english.getDisplayName(english));
        click(dialog(), app.getString(android.R.string.yes));
        assertEquals(english, Prefs.getAppLocale(app));
        // Changing the language restarts the app at MainActivity and finishes the settings screen.
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(settings.isFinishing());

        clickPreference(open(null), app.getString(R.string.pref_title_language));
        click(fragment(settings, SettingsLocaleFragment.class).getView(), english.getDisplayName(english));
        click(dialog(), settings.getString(android.R.string.yes));
        // Picking the locale already stored starts no activity, even after confirming.
        assertNull(shadowOf(settings).getNextStartedActivity());

        clickPreference(open(null), app.getString(R.string.pref_title_currency));
        Currency euro = Currency.getInstance("EUR");
        // Currencies are listed under their English display names, and the choice is stored as a
        // Currency.
        click(fragment(settings, SettingsCurrencyFragment.class).getView(), euro.getDisplayName(english));
        assertEquals(euro, Prefs.getAppCurrency(app));
    }

    // Only the app's own settings screens open
    @Test(expected = IllegalArgumentException.class)
    public void otherFragmentIsRefused() {
        // A fragment class that is not one of the settings screens, even the base
        // PreferenceFragment, makes the activity throw while it is built.
        open(PreferenceFragment.class);
    }

    /** Settings as the callers start them: with no extra (the drawer), or naming the screen. */
    private PreferenceFragment open(Class<?> screen) {
        Intent intent = new Intent(app, SettingsActivity.class);
        if (screen != null) intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Lets pending fragment transactions and posted work run so the screen's fragment exists
        // before it is looked up.
        ShadowLooper.idleMainLooper();
        // Starts are cleared so that getNextStartedActivity, as in assertUpgrade, sees only
        // activities started by the test's later taps.
        shadowOf(settings).clearNextStartedActivities();
        // Every settings screen is a PreferenceFragment subclass, so this returns the first one
        // the fragment manager holds.
        return fragment(settings, PreferenceFragment.class);
    }

    /** Taps a text setting, types in its dialog and taps OK. */
    private void type(PreferenceFragment fragment, String title, String text) {
        clickPreference(fragment, title);
        // A null text makes find return the first EditText in the dialog, whatever it holds.
        SettingsBackupTest.find(dialog(), EditText.class, null).setText(text);
        click(dialog(), app.getString(android.R.string.ok));
    }

    private void assertUpgrade(String reason) {
        // getNextStartedActivity consumes the intent it returns, so consecutive calls each check a
        // newly started upgrade screen; it is null if nothing was started.
        Intent upgrade = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpgradeToProActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(reason, upgrade.getStringExtra(UpgradeToProActivity.REASON_CODE));
    }
}
