/*
 * Hosts the app's preference screens, choosing one from the EXTRA_SHOW_FRAGMENT intent extra and
 * refusing any fragment name outside a fixed set. Each nested fragment inflates its XML and shows
 * text values as summaries through one shared listener. Pro-only changes are checked with
 * Prefs.getShouldLimitFeatures: when features are limited, the change listener opens
 * UpgradeToProActivity with a reason code and returns false so the stored value stays. The
 * business logo lives in the DbHelper business profile rather than in preferences. It is picked
 * through a content chooser, decoded in two passes to bound its size, then saved and shown as the
 * preference icon.
 */
package com.tormetia.leader.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import com.tormetia.leader.R;
import com.tormetia.leader.db.BusinessProfile;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.UpgradeToProActivity;
import com.tormetia.leader.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The settings screens. Callers name the screen with PreferenceActivity.EXTRA_SHOW_FRAGMENT; with
 * none, the main screen opens. The main screen (res/xml/pref_main.xml) leads to every other one:
 * the nested fragments here, the backup, language and currency fragments, and the auto-SMS
 * activities. The preferences write the keys managers.Prefs reads.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * isValidFragment accepts only these names, so PreferenceActivity refuses any screen not
     * listed here, including a new fragment that was never added.
     */
    private static final Set<String> FRAGMENTS = new HashSet<>(Arrays.asList(
            MainPreferenceFragment.class.getName(),
            BusinessDetailsPreferenceFragment.class.getName(),
            QuotationsPreferenceFragment.class.getName(),
            CallViewPreferenceFragment.class.getName(),
            SettingsBackupFragment.class.getName(),
            SettingsLocaleFragment.class.getName(),
            SettingsCurrencyFragment.class.getName()));

    /**
     * Shows the new value of a text preference as its summary.
     */
    private static final Preference.OnPreferenceChangeListener sBindSummaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // For an EditTextPreference the value is the new string; returning true lets the
            // preference save it.
            preference.setSummary(value.toString());
            return true;
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every screen here loads its resources through the context that
        // Prefs.getConfigurationContext returns for the base context.
        super.attachBaseContext(Prefs.getConfigurationContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Started with no screen named (the drawer's settings item), the main screen opens.
        if (getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) == null) {
            // This must happen before super.onCreate, because PreferenceActivity reads the extra
            // there to pick the fragment it shows.
            getIntent().putExtra(EXTRA_SHOW_FRAGMENT, MainPreferenceFragment.class.getName());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // A name not in FRAGMENTS returns false, and PreferenceActivity then refuses to create
        // that fragment.
        return FRAGMENTS.contains(fragmentName);
    }

    /**
     * Text preferences show their value as summary.
     */
    private static void bindSummaries(PreferenceGroup group) {
        // Only the group's direct children are visited, so an EditTextPreference inside a nested
        // category keeps its XML summary.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof EditTextPreference) {
                // The summary is set once here from the saved text; the listener below updates it
                // after later edits.
                preference.setSummary(((EditTextPreference) preference).getText());
                preference.setOnPreferenceChangeListener(sBindSummaryListener);
            }
        }
    }

    /**
     * The reason code tells UpgradeToProActivity which limited feature led the user there.
     */
    private static void startUpgrade(Context context, String reasonCode) {
        Intent intent = new Intent(context, UpgradeToProActivity.class);
        intent.putExtra(UpgradeToProActivity.REASON_CODE, reasonCode);
        context.startActivity(intent);
    }

    public static class MainPreferenceFragment extends PreferenceFragment {
        private static final String KEY_BACKUP_ACCOUNT = "backupAccount";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_main);

            // The SIM card choice lists the SIM cards in the device, after "all" (-1).
            List<Utils.SimInfo> simCards = Utils.getSimCards(getActivity());
            // One extra slot holds the "all" choice at index 0. For example, two SIM cards give
            // three entries, with the values "-1" followed by the two subscription ids.
            String[] entries = new String[simCards.size() + 1];
            String[] values = new String[simCards.size() + 1];
            entries[0] = getString(R.string.pref_sim_card_all);
            values[0] = "-1";
            for (int i = 0; i < simCards.size(); i++) {
                entries[i + 1] = simCards.get(i).displayName;
                values[i + 1] = String.valueOf(simCards.get(i).subscriptionId);
            }
            // The cast assumes this key is a ListPreference in pref_main.
            ListPreference simCard = (ListPreference) findPreference(Prefs.KEY_SIM_CARDS_USE_SIM_SUBSCRIPTION_ID);
            simCard.setEntries(entries);
            simCard.setEntryValues(values);

            // The account entry opens the backup screen straight on the account flow.
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra(EXTRA_SHOW_FRAGMENT, SettingsBackupFragment.class.getName());
            intent.putExtra(SettingsBackupFragment.OPEN_ACCOUNT, true);
            // Clicking a preference that has an intent starts that intent, so this opens a second
            // SettingsActivity on the backup screen.
            findPreference(KEY_BACKUP_ACCOUNT).setIntent(intent);
        }
    }

    /**
     * The business card's details. The logo is kept in the database; the logo and the website
     * are Pro features.
     */
    public static class BusinessDetailsPreferenceFragment extends PreferenceFragment {
        private static final String KEY_LOGO = "businessLogo";
        /**
         * onActivityResult matches this code to recognise the result of the image chooser.
         */
        private static final int REQUEST_CODE_PICK_LOGO = 100;
        /**
         * Size in pixels that the longer side of the decoded logo is kept at or above.
         */
        private static final int MAX_LOGO_SIZE = 640;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_business_details);
            bindSummaries(getPreferenceScreen());

            findPreference(Prefs.KEY_BUSINESS_WEBSITE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // An empty website is accepted even when features are limited, so clearing the
                    // website is always allowed. Only a non-empty value leads to the upgrade
                    // screen, and the old value is kept.
                    if (!TextUtils.isEmpty(value.toString()) && Prefs.getShouldLimitFeatures(getActivity())) {
                        startUpgrade(getActivity(), UpgradeToProActivity.REASON_WEBSITE);
                        return false;
                    }
                    // Reuses the shared listener, which updates the summary and returns true so
                    // the new value is stored.
                    return sBindSummaryListener.onPreferenceChange(preference, value);
                }
            });

            findPreference(KEY_LOGO).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Limited users go to the upgrade screen. Otherwise, with no logo saved the
                    // picker opens directly, and with a logo saved a dialog offers to choose a new
                    // one or remove it.
                    if (Prefs.getShouldLimitFeatures(getActivity())) {
                        startUpgrade(getActivity(), UpgradeToProActivity.REASON_LOGO);
                    } else if (DbHelper.getInstance(getActivity()).getBusinessProfile().getLogo() == null) {
                        pickLogo();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setItems(new String[] { getString(R.string.pref_business_logo_choose), getString(R.string.pref_business_logo_remove) }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The index follows the item order above: 0 is "choose", 1
                                        // is "remove".
                                        if (which == 0) {
                                            pickLogo();
                                        } else {
                                            setLogo(null);
                                        }
                                    }
                                })
                                .show();
                    }
                    return true;
                }
            });
            showLogo();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // A cancelled pick, another request code, or a result without a URI leaves the logo
            // unchanged.
            if (requestCode == REQUEST_CODE_PICK_LOGO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                try {
                    Bitmap logo = decodeLogo(data.getData());
                    // decodeStream returns null for data it can't decode as an image; then nothing
                    // is saved.
                    if (logo != null) {
                        setLogo(logo);
                    }
                } catch (IOException e) {
                    // The stream could not be opened or read; the error is logged and the current
                    // logo stays.
                    Analytics.logException(getActivity(), e);
                }
            }
        }

        private void pickLogo() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.pref_title_business_logo)), REQUEST_CODE_PICK_LOGO);
        }

        /**
         * Decodes at the smallest power-of-two scale that keeps the longer side at least
         * MAX_LOGO_SIZE; BusinessProfile.setLogo scales it the rest of the way.
         */
        private Bitmap decodeLogo(Uri uri) throws IOException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the width and height, without allocating pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int maxDimension = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // The sample size doubles while halving once more would still keep the longer side at
            // least MAX_LOGO_SIZE. For 3000 px: 1500 and 750 pass, 375 does not, so inSampleSize
            // is 4 (about 750 px). A 500 px image keeps 1.
            while (maxDimension / (options.inSampleSize * 2) >= MAX_LOGO_SIZE) {
                options.inSampleSize *= 2;
            }
            // The stream is opened again because the bounds pass has already read the first one.
            try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        }

        /**
         * Null removes the logo.
         */
        private void setLogo(Bitmap logo) {
            DbHelper dbHelper = DbHelper.getInstance(getActivity());
            BusinessProfile profile = dbHelper.getBusinessProfile();
            profile.setLogo(logo);
            // The changed profile must be written back for the logo to persist, and showLogo then
            // reads the stored result back.
            dbHelper.setBusinessProfile(profile);
            showLogo();
        }

        private void showLogo() {
            Bitmap logo = DbHelper.getInstance(getActivity()).getBusinessProfile().getLogo();
            // With no stored logo the icon is removed, which leaves the entry without an image.
            findPreference(KEY_LOGO).setIcon(logo == null ? null : new BitmapDrawable(getResources(), logo));
        }
    }

    /**
     * The quotation footer, its credit line (removing it is a Pro feature) and the follow-up
     * reminder.
     */
    public static class QuotationsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_quotations);
            bindSummaries(getPreferenceScreen());

            // Shows what quotations use: the credit line stays while features are limited.
            CheckBoxPreference includeCredit = (CheckBoxPreference) findPreference(Prefs.KEY_QUOTATION_INCLUDE_CREDIT);
            // setChecked also saves the value under this key, so the stored preference matches
            // what the getter returns.
            includeCredit.setChecked(Prefs.getQuotationIncludeCredit(getActivity()));
            includeCredit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // Only unchecking is gated; turning the credit line back on is always
                    // accepted.
                    if (!((Boolean) value) && Prefs.getShouldLimitFeatures(getActivity())) {
                        startUpgrade(getActivity(), UpgradeToProActivity.REASON_REMOVE_CREDIT);
                        return false;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Only shows the call-view preferences from XML, with no summaries bound and no listeners.
     */
    public static class CallViewPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_call_view);
        }
    }
}
