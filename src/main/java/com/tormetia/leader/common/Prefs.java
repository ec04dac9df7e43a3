/*
 * Gives access to the app's default shared preferences and builds view intents for the fixed
 * privacy policy and terms of use web pages.
 */
package com.tormetia.leader.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class Prefs {

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Intent getPrivacyPolicyIntent() {
        // ACTION_VIEW with an https URI opens whichever browser handles it. A caller starting this
        // intent gets ActivityNotFoundException if no browser is installed.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(Prefs.getPrivacyPolicyLink()));
    }

    public static Intent getTermsOfUseIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(Prefs.getTermsOfUseLink()));
    }

    public static String getPrivacyPolicyLink() {
        return "https://myapp.example/privacy-policy";
    }

    public static String getTermsOfUseLink() {
        return "https://myapp.example/terms-of-use";
    }

}
