/*
 * Robolectric test of the business tab. It fills three business fields through the settings
 * screen's preference list and checks that the tab shows the name. It then drives the send-card
 * flow and checks the chooser intents built for a typed phone number, a typed email address and an
 * empty entry. The helpers use the activity and application held in fields, so the test sets both
 * before calling them. The fake sending apps are registered before the first send, so the phone
 * and email choices have SMS and mail targets to resolve.
 */
package com.tormetia.leader.ui.tabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tormetia.leader.R;
import com.tormetia.leader.settings.SettingsActivity;
import com.tormetia.leader.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    private Context app;
    private MainActivity main;

    /** In the settings screen, taps the preference, types the value and taps OK. */
    private static void enter(SettingsActivity settings, String key, String value) {
        // The list stays null until a PreferenceFragment is found among the shown fragments; if
        // none is shown, the count loop below throws, so the settings activity must be set up and
        // idled first.
        ListView list = null;
        for (android.app.Fragment shown : settings.getFragmentManager().getFragments()) {
            if (shown instanceof PreferenceFragment) list = shown.getView().findViewById(android.R.id.list);
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object preference = list.getAdapter().getItem(i);
            if (preference instanceof EditTextPreference && key.equals(((EditTextPreference) preference).getKey())) {
                // The click opens the preference's edit dialog. The value goes into the
                // preference's own EditText, the positive button commits it, and idling runs the
                // posted work before the next key is entered.
                list.performItemClick(null, i, i);
                ((EditTextPreference) preference).getEditText().setText(value);
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /** Taps "send business card", picks phone (0) or email (1), types the address and taps Send: the chooser started. */
    private Intent sendCard(int option, String typed) {
        main.findViewById(R.id.layoutSendBusinessCard).performClick();
        ShadowLooper.idleMainLooper();
        // Option 0 picks the phone entry and option 1 the email entry. The next dialog holds one
        // EditText inside the appcompat custom panel, reached as child 0.
        LabelsTest.dialogItem(option);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) input.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(typed);
        LabelsTest.dialogButton(DialogInterface.BUTTON_POSITIVE);
        return shadowOf(main).getNextStartedActivity();
    }

    /** An app of the device that takes this action on this scheme. */
    private void installApp(String name, String scheme) {
        // The activity name is the package plus ".Send", for example "sms.Send". An ACTION_SENDTO
        // filter with the default category and the given scheme makes the shadow package manager
        // resolve smsto: or mailto: intents to it.
        ComponentName component = new ComponentName(name, name + ".Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    // J13: business details typed in settings show on the card, which goes to a typed phone by WhatsApp (main
    // choice) or SMS, to a typed email with its vCard, and as plain text when no number is typed
    @Test
    public void j13_businessCardSentByWhatsAppSmsAndEmail() throws Exception {
        app = LabelsTest.newProcess();
        ActivityController<MainActivity> controller = LabelsTest.startOnTab(R.id.navigationMore);
        main = controller.get();
        main.findViewById(R.id.button20).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        enter(settings, "businessName", "Cohen & Sons");
        enter(settings, "businessPhone", "+1 212-555-0100");
        enter(settings, "businessEmail", "shop@cohen.example");
        // The name is checked only after the main activity has paused and resumed.
        controller.pause().resume();
        assertEquals("Cohen & Sons", ((TextView) main.findViewById(R.id.businessName)).getText().toString());
        String card = "Cohen & Sons\nshop@cohen.example\n+1 212-555-0100\n";

        installApp("sms", "smsto");
        installApp("mail", "mailto");
        // For the phone option, the typed "212-555-0199" comes back in the phone query parameter
        // as "12125550199". The same card text is the text parameter and also the sms_body of the
        // chooser's first initial intent.
        Intent chooser = sendCard(0, "212-555-0199");
        Intent whatsApp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("12125550199", whatsApp.getData().getQueryParameter("phone"));
        assertEquals(card, whatsApp.getData().getQueryParameter("text"));
        assertEquals(card, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getStringExtra("sms_body"));
        // For the email option, the main intent targets the "mail" package and carries the vCard
        // as a stream URI. The vCard is read whole through the content resolver, using the \A
        // delimiter.
        Intent mail = sendCard(1, "dana@example.com").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mail", mail.getPackage());
        assertEquals("dana@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String vcard = new Scanner(app.getContentResolver().openInputStream(mail.<Uri>getParcelableExtra(Intent.EXTRA_STREAM))).useDelimiter("\\A").next();
        assertTrue(vcard, vcard.contains("FN:Cohen & Sons") && vcard.contains("+1 212-555-0100"));
        // With nothing typed, the main intent carries the card as plain EXTRA_TEXT.
        assertEquals(card, sendCard(0, "").<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }
}
