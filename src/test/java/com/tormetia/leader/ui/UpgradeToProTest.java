/*
 * Robolectric tests of the free plan's limits and the ways they are lifted: the upgrade screen
 * reached from a limited feature, the store's purchase answer, the free trial, and typed coupons.
 * Under Robolectric the billing client reports BILLING_UNAVAILABLE, so every upgrade screen first
 * shows an error dialog, which the tests dismiss with Neutral. Store purchases are fed by calling
 * onPurchasesUpdated directly. The outcome is read through Prefs: getPaid for a store purchase,
 * getPurchased for the trial, and getShouldLimitFeatures for whether limits apply. Unlike the
 * other tests, setUp does not reset the database helper.
 */
package com.tormetia.leader.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.common.Coupon;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.settings.SettingsActivity;
import com.tormetia.leader.settings.SettingsAutoSMSAfterFirstCallActivity;
import com.tormetia.leader.ui.tabs.LabelsListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeToProTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        Prefs.setWelcomeComplete(app, true);
    }

    /**
     * Idling after setup lets the billing connection's answer arrive and show its dialog before
     * the caller checks the screen.
     */
    private UpgradeToProActivity open(Intent intent) {
        UpgradeToProActivity upgrade = Robolectric.buildActivity(UpgradeToProActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return upgrade;
    }

    /** The reason the upgrade screen that the activity opened shows. */
    private String reasonOfUpgradeFrom(Activity from) {
        // Consumes the intent the activity started and fails unless it targets the upgrade screen.
        // The screen is then built to read the reason it shows.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(UpgradeToProActivity.class.getName(), started.getComponent().getClassName());
        return ((TextView) open(started).findViewById(R.id.textViewReason)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idles after the tap so work posted by the button, such as closing the screen, has run.
     */
    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Today plus the given number of days, in the default locale's short date format. It must
     * match the date the app writes into its messages, e.g. 10 days for the trial and 30 for the
     * coupon below.
     */
    private static String dateInDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.getTime());
    }

    private void typeCoupon(UpgradeToProActivity upgrade, String code) {
        ArrayList<View> link = new ArrayList<>();
        upgrade.getWindow().getDecorView().findViewsWithText(link, app.getString(R.string.upgrade_have_coupon), View.FIND_VIEWS_WITH_TEXT);
        // The first view found with the coupon link text is tapped. Its dialog holds the code
        // field as the first child of the custom frame.
        link.get(0).performClick();
        ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0)).setText(code);
        clickDialog(BUTTON_POSITIVE);
    }

    // J26: on the free plan the CSV export opens the upgrade screen with its reason; the store is out of reach
    // and the app stays unpaid; the free trial gives Pro for 10 days, and the export then opens
    @Test
    public void j26_freeTrialFromUpgradeScreenUnlocksExportForTenDays() {
        CsvFileExportActivity export = Robolectric.buildActivity(CsvFileExportActivity.class).setup().get();
        // On the free plan the export screen closes at once and starts the upgrade screen instead.
        assertTrue(export.isFinishing());
        Intent started = shadowOf(export).getNextStartedActivity();
        UpgradeToProActivity upgrade = open(started);
        assertEquals(app.getString(R.string.upgrade_reason_export), ((TextView) upgrade.findViewById(R.id.textViewReason)).getText());
        // The store error dialog's message begins with the numeric response code followed by a
        // colon.
        assertTrue(dialogMessage().startsWith(BillingResponseCode.BILLING_UNAVAILABLE + ":"));
        clickDialog(BUTTON_NEUTRAL);
        // Without the store, the purchase buttons are hidden. The app stays unpaid and limited.
        assertFalse(upgrade.findViewById(R.id.buttons).isShown());
        assertTrue(!Prefs.getPaid(app) && Prefs.getShouldLimitFeatures(app));

        View trial = upgrade.findViewById(R.id.layoutButtonTrialWithCoupon);
        assertTrue(trial.isShown());
        assertEquals(app.getString(R.string.upgrade_get_free_days, 10), ((TextView) trial.findViewById(R.id.textViewTrialWithCouponDays)).getText());
        trial.performClick();
        // Taking the trial asks for confirmation with the date 10 days away on which it ends.
        assertEquals(app.getString(R.string.upgrade_account_cancel_auto, dateInDays(10)), dialogMessage());
        clickDialog(BUTTON_NEUTRAL);
        assertTrue(upgrade.isFinishing());

        // The trial counts as purchased but not paid, and the export screen now stays open.
        assertTrue(!Prefs.getPaid(app) && Prefs.getPurchased(app));
        assertFalse(Robolectric.buildActivity(CsvFileExportActivity.class).setup().get().isFinishing());
        // The trial is offered once
        assertFalse(open(started).findViewById(R.id.layoutButtonTrialWithCoupon).isShown());
    }

    // The free plan's other limits open the upgrade screen with their reasons: removing the credit line of an
    // auto SMS, a logo on the business card, a label past the number allowed
    @Test
    public void freePlanLimitsOpenUpgradeWithTheirReasons() {
        SettingsAutoSMSAfterFirstCallActivity sms = Robolectric.buildActivity(SettingsAutoSMSAfterFirstCallActivity.class).setup().get();
        // Auto SMS is turned on first so the credit line can be tapped. Confirming its removal
        // leads to the upgrade screen.
        sms.findViewById(R.id.checkBox1).performClick();
        ShadowLooper.idleMainLooper();
        sms.findViewById(R.id.messageTextCredit).performClick();
        clickDialog(BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.upgrade_reason_remove_credit), reasonOfUpgradeFrom(sms));
        // The credit line is still shown, since the removal was refused on the free plan.
        assertTrue(sms.findViewById(R.id.messageTextCredit).isShown());

        Intent details = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.BusinessDetailsPreferenceFragment.class.getName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, details).setup().get();
        ShadowLooper.idleMainLooper();
        for (android.app.Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (!(fragment instanceof PreferenceFragment)) continue;
            ListView list = fragment.getView().findViewById(android.R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                // The list row is matched by identity with the businessLogo preference, and its
                // position is clicked.
                if (list.getItemAtPosition(i) == ((PreferenceFragment) fragment).findPreference("businessLogo")) list.performItemClick(null, i, i);
            }
        }
        assertEquals(app.getString(R.string.upgrade_reason_logo), reasonOfUpgradeFrom(settings));

        // Five sample labels come with the app; the free plan allows seven
        for (String name : new String[] {"Roofs", "Gutters"}) {
            // Null arguments open the dialog for a new label. The SMS settings screen serves only
            // as the hosting activity.
            LabelsListFragment.editLabel(sms, null, null);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(name);
            clickDialog(BUTTON_POSITIVE);
        }
        LabelsListFragment.editLabel(sms, null, null);
        // The label limit's reason is its own text followed, on a new line, by the common suffix.
        assertEquals(app.getString(R.string.upgrade_reason_labels) + "\n" + app.getString(R.string.upgrade_reason_suffix), reasonOfUpgradeFrom(sms));
    }

    // Typed coupons: a mistyped or an expired code is refused and unlocks nothing; a valid free days code lifts
    // the limits for its days from today without counting as a purchase, and is refused a second time
    @Test
    public void typedCouponsMistypedExpiredAndValid() {
        UpgradeToProActivity upgrade = open(new Intent(app, UpgradeToProActivity.class));
        // Dismisses the store error dialog so the coupon link can be reached.
        clickDialog(BUTTON_NEUTRAL);
        // A code as the business issues it: 30 free days, to be used within a year
        Calendar useBy = Calendar.getInstance();
        useBy.add(Calendar.YEAR, 1);
        // Builds a valid free-days code worth 30 days, usable for a year from today. Its string
        // form contains dashes.
        String code = new Coupon(Coupon.COUPON_TYPE_FREE_DAYS, useBy.getTime(), (short) 30, (byte) 11).getCouponString();
        // Replaces the last character with "1" if it was "0", and with "0" otherwise, so the
        // result always differs from the valid code.
        String mistyped = code.substring(0, code.length() - 1) + (code.endsWith("0") ? "1" : "0");

        // Both refused codes get the same "already used" message and leave the limits in place.
        for (String refused : new String[] {mistyped, "ny2019"}) {
            typeCoupon(upgrade, refused);
            assertEquals(app.getString(R.string.coupon_already_used), dialogMessage());
            clickDialog(BUTTON_NEUTRAL);
            assertTrue(Prefs.getShouldLimitFeatures(app));
        }

        // Typed without dashes and in lower case, the code is still accepted. Matching therefore
        // ignores both.
        typeCoupon(upgrade, code.replace("-", "").toLowerCase());
        // The confirmation shows the code without dashes and the date 30 days from today.
        String active = app.getString(R.string.coupon_active_details, code.replace("-", ""), dateInDays(30));
        assertEquals(active, dialogMessage());
        clickDialog(BUTTON_NEUTRAL);
        assertEquals(active, ((TextView) upgrade.findViewById(R.id.textViewReason)).getText());
        // The coupon lifts the limits without counting as a purchase.
        assertFalse(Prefs.getShouldLimitFeatures(app) || Prefs.getPurchased(app));

        // The same code, in its original form, is refused as used the second time.
        typeCoupon(upgrade, code);
        assertEquals(app.getString(R.string.coupon_already_used), dialogMessage());
    }

    // The store's purchase answer: canceled or pending leaves the app unpaid; purchased makes it paid, lifts the
    // limits and closes the screen; a later launch, with the store out of reach, keeps it paid
    @Test
    public void purchaseAnswerFromStoreMakesAppPaid() throws Exception {
        UpgradeToProActivity upgrade = open(new Intent(app, UpgradeToProActivity.class));
        // A canceled answer with a null purchase list leaves the screen open.
        upgrade.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
        assertFalse(upgrade.isFinishing());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        // Purchase state 4, pending, is not enough to mark the app paid.
        upgrade.onPurchasesUpdated(ok, Collections.singletonList(purchase(4)));
        assertFalse(Prefs.getPaid(app));

        upgrade.onPurchasesUpdated(ok, Collections.singletonList(purchase(0)));
        // State 0, purchased, marks the app paid, lifts the limits and closes the screen.
        assertTrue(upgrade.isFinishing() && Prefs.getPaid(app) && !Prefs.getShouldLimitFeatures(app));

        // A fresh launch still cannot reach the store, and the earlier paid state must survive it.
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(Prefs.getPaid(app));
    }

    /** A purchase as the store reports it: state 0 purchased, 4 pending. */
    private Purchase purchase(int state) throws Exception {
        // The JSON mirrors the store's purchase record. The product id is read from Prefs so it
        // matches the subscription the app looks for, and state is the only field that varies.
        return new Purchase("{\"orderId\":\"GPA.0001\",\"packageName\":\"" + app.getPackageName() + "\",\"productId\":\""
                + Prefs.getProSubscriptionProductID(app) + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
    }
}
