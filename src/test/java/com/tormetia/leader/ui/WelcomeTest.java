package com.tormetia.leader.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.Backup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        // A new process: Firebase's statics outlive the application Robolectric makes for each test
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
    }

    // J01: first run, sign in to a new account (no backup: fresh start), three business questions, auto SMS on,
    // then the main screen
    @Test
    public void j01_firstRunSignInQuestionsSmsThenMainScreen() throws Exception {
        WelcomeMainActivity welcome = next(launchApp(), WelcomeMainActivity.class);
        Activity questions = build(WelcomeQuestionsActivity.class, signIn(welcome, "Dana Levi", "dana@example.com"));

        answer(questions, "Dana's Garden", "Garden design");
        questions = next(questions, WelcomeQuestionsActivity.class);
        answer(questions, "12 Oak St", "Sun-Thu 9-17");
        questions = next(questions, WelcomeQuestionsActivity.class);
        answer(questions, "+1 202 555 0147", "dana@example.com");
        WelcomeSettingsSMSActivity sms = next(questions, WelcomeSettingsSMSActivity.class);
        click(sms, R.string.welcome_settings_sms_yes);

        MainActivity main = next(sms, MainActivity.class);
        assertNull(shadowOf(main).getNextStartedActivity());
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(MainViewPagerAdapter.navigationIdToPosition(R.id.navigationCustomers), pager.getCurrentItem());
        assertEquals("Dana's Garden", Prefs.getBusinessName(app));
        assertEquals("Sun-Thu 9-17", Prefs.getBusinessOpen(app));
        assertEquals("dana@example.com", Prefs.getBusinessEmail(app));
        assertTrue(Prefs.getDoneCallMessageEnabled(app) && Prefs.getMissedCallFromLeadMessageEnabled(app)
                && Prefs.getMissedCallFromCustomerMessageEnabled(app));
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    // Backing out of sign-in offers to skip (anonymous user); a blank business name warns once; skip and "no"
    // to auto SMS still end on the main screen
    @Test
    public void j01_skipSignInBlankNameAndNoSms() throws Exception {
        WelcomeMainActivity welcome = next(launchApp(), WelcomeMainActivity.class);
        click(welcome, R.string.signin);
        Intent request = startedSignIn(welcome);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, request).setup().get();
        signIn.findViewById(android.R.id.button2).performClick();
        shadowOf(welcome).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        dialogButton(DialogInterface.BUTTON_NEUTRAL, app.getString(R.string.skip_signin_message));
        Activity questions = next(welcome, WelcomeQuestionsActivity.class);
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());

        questions.findViewById(R.id.input2).requestFocus();
        click(questions, R.string.welcome_next);
        dialogButton(DialogInterface.BUTTON_NEUTRAL, app.getString(R.string.pref_header_business_profile_summary));
        assertNull(shadowOf(questions).getNextStartedActivity());
        questions.findViewById(R.id.input2).requestFocus();
        click(questions, R.string.welcome_next);
        questions = next(questions, WelcomeQuestionsActivity.class);
        click(questions, R.string.welcome_skip);
        WelcomeSettingsSMSActivity sms = next(questions, WelcomeSettingsSMSActivity.class);
        click(sms, R.string.welcome_settings_sms_no);
        dialogButton(DialogInterface.BUTTON_NEUTRAL, app.getString(R.string.welcome_settings_sms_no_message));

        next(sms, MainActivity.class);
        assertTrue(Prefs.getWelcomeComplete(app));
        assertFalse(Prefs.getDoneCallMessageEnabled(app) || Prefs.getMissedCallFromLeadMessageEnabled(app)
                || Prefs.getMissedCallFromCustomerMessageEnabled(app));
    }

    // Signing in to an account that has a backup restores it and restarts the app on the main screen
    @Test
    public void j01_signInRestoresBackup() throws Exception {
        WelcomeMainActivity welcome = next(launchApp(), WelcomeMainActivity.class);
        Activity questions = build(WelcomeQuestionsActivity.class, signIn(welcome, "Dana Levi", "dana@example.com"));
        answer(questions, "Dana's Garden", "");
        questions = next(questions, WelcomeQuestionsActivity.class);
        click(questions, R.string.welcome_skip);
        WelcomeSettingsSMSActivity sms = next(questions, WelcomeSettingsSMSActivity.class);
        click(sms, R.string.welcome_settings_sms_yes);
        next(sms, MainActivity.class);
        final Exception[] result = new Exception[1];
        final boolean[] finished = new boolean[1];
        Backup.backup(app, FirebaseAuth.getInstance().getCurrentUser(), e -> {
            result[0] = e;
            finished[0] = true;
        });
        waitFor(() -> finished[0]);
        assertNull(result[0]);
        Backup.factoryReset(app);
        idle();

        MainActivity main = build(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        welcome = next(main, WelcomeMainActivity.class);
        Intent restart = signIn(welcome, "Dana Levi", "dana@example.com");
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        main = build(MainActivity.class, restart);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Dana's Garden", Prefs.getBusinessName(app));
    }

    private MainActivity launchApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return main;
    }

    /** Taps Sign in, fills the sign-in screen and hands its result back; returns the screen started next. */
    private Intent signIn(WelcomeMainActivity welcome, String name, String email) throws Exception {
        click(welcome, R.string.signin);
        Intent request = startedSignIn(welcome);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, request).setup().get();
        ((EditText) signIn.findViewById(android.R.id.text1)).setText(name);
        ((EditText) signIn.findViewById(android.R.id.text2)).setText(email);
        signIn.findViewById(android.R.id.button1).performClick();
        shadowOf(welcome).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        return started[0];
    }

    private Intent startedSignIn(Activity activity) {
        idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), request.getComponent().getClassName());
        return request;
    }

    /** Types the two answers the way a user does (tapping each field) and taps Next. */
    private void answer(Activity questions, String first, String second) {
        EditText input1 = questions.findViewById(R.id.input1);
        EditText input2 = questions.findViewById(R.id.input2);
        input1.requestFocus();
        input1.setText(first);
        input2.requestFocus();
        input2.setText(second);
        click(questions, R.string.welcome_next);
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        idle();
        return build(type, shadowOf(from).getNextStartedActivity());
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private void click(Activity activity, int textId) {
        View view = find(activity.getWindow().getDecorView(), app.getString(textId));
        if (view == null) fail("no view " + app.getString(textId));
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void dialogButton(int which, String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView shown = dialog.findViewById(android.R.id.message);
        assertEquals(message, shown.getText().toString());
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
            idle();
        }
        fail("timed out");
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
