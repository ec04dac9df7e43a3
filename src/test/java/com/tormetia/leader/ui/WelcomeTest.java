/*
 * Robolectric tests of first-run onboarding, from the launcher to the main screen. The path is the
 * welcome screen, sign-in through the FirebaseUI SignInActivity, three question screens and the
 * auto SMS choice. setUp calls MainActivityTest.newProcess instead of marking onboarding done, so
 * a launch lands on the welcome flow. The local next and build helpers assert that each started
 * intent targets the expected class before building it, and idle after setup. A wrong screen
 * therefore fails right away, unlike with RemindersTest.next. waitFor fails with "timed out" after
 * 2000 rounds of 10 ms, where RemindersTest.waitUntil returns silently.
 */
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
import com.google.firebase.auth.FirebaseAuth;
import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.managers.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        MainActivityTest.newProcess();
    }

    // J01: first run, sign in to a new account (no backup: fresh start), three business questions, auto SMS on,
    // then the main screen
    @Test
    public void j01_firstRunSignInQuestionsSmsThenMainScreen() throws Exception {
        // signIn returns the intent started after a successful sign-in, which must be the first
        // question screen.
        Activity screen = build(WelcomeQuestionsActivity.class, signIn(welcome(), "dana@example.com"));
        // One pair per question screen. The first answer becomes the business name and the last
        // pair's second answer the business email.
        String[][] answers = {{"Dana's Garden", "Garden design"}, {"12 Oak St", "Sun-Thu 9-17"}, {"+1 202 555 0147", "dana@example.com"}};
        for (String[] pair : answers) {
            answer(screen, pair[0], pair[1]);
            // The identity check against answers[2] marks the third pair. After it comes the SMS
            // choice screen; after the others, another question screen.
            Class<? extends Activity> following = pair == answers[2] ? WelcomeSettingsSMSActivity.class : WelcomeQuestionsActivity.class;
            screen = next(screen, following);
        }
        click(screen, R.string.welcome_settings_sms_yes);

        MainActivity main = next(screen, MainActivity.class);
        // The main screen starts nothing more, so the welcome flow is not shown again.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(MainViewPagerAdapter.navigationIdToPosition(R.id.navigationCustomers),
                ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Dana's Garden", Prefs.getBusinessName(app));
        assertEquals("dana@example.com", Prefs.getBusinessEmail(app));
        assertTrue(Prefs.getDoneCallMessageEnabled(app) && Prefs.getMissedCallFromLeadMessageEnabled(app)
                && Prefs.getMissedCallFromCustomerMessageEnabled(app));
        // Signing in with an email gives a non-anonymous Firebase user.
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    // Backing out of sign-in offers to skip (anonymous user); a blank business name warns once; skip and "no"
    // to auto SMS still end on the main screen
    @Test
    public void j01_skipSignInBlankNameAndNoSms() throws Exception {
        WelcomeMainActivity welcome = welcome();
        // A null email backs out of sign-in, so nothing is started and null is returned.
        signIn(welcome, null);
        // The skip offer is found by its message, and its neutral button continues without an
        // account.
        dialogButton(DialogInterface.BUTTON_NEUTRAL, R.string.skip_signin_message);
        Activity screen = next(welcome, WelcomeQuestionsActivity.class);
        // Skipping sign-in leaves an anonymous Firebase user.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());

        // The first blank answer shows a warning and stays on the screen. The same blank answer a
        // second time goes on.
        answer(screen, "", "");
        dialogButton(DialogInterface.BUTTON_NEUTRAL, R.string.pref_header_business_profile_summary);
        assertNull(shadowOf(screen).getNextStartedActivity());
        answer(screen, "", "");
        screen = next(screen, WelcomeQuestionsActivity.class);
        // Skip on the second question screen jumps straight to the SMS choice, past the third
        // questions.
        click(screen, R.string.welcome_skip);
        screen = next(screen, WelcomeSettingsSMSActivity.class);
        click(screen, R.string.welcome_settings_sms_no);
        // Saying no shows an explanation, and its neutral button continues to the main screen.
        dialogButton(DialogInterface.BUTTON_NEUTRAL, R.string.welcome_settings_sms_no_message);

        next(screen, MainActivity.class);
        assertTrue(Prefs.getWelcomeComplete(app));
        assertFalse(Prefs.getDoneCallMessageEnabled(app) || Prefs.getMissedCallFromLeadMessageEnabled(app)
                || Prefs.getMissedCallFromCustomerMessageEnabled(app));
    }

    /** The launcher opens the main screen, which opens the welcome screen over it on a first run. */
    private WelcomeMainActivity welcome() {
        // The launcher intent opens MainActivity, whose next started activity must be the welcome
        // screen.
        return next(MainActivityTest.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())), WelcomeMainActivity.class);
    }

    /**
     * Taps Sign in, then on the sign-in screen signs in with a name and this email (null: backs out) and hands its
     * result back; returns the screen started next.
     */
    private Intent signIn(WelcomeMainActivity welcome, String email) throws Exception {
        click(welcome, R.string.signin);
        // The intent is kept so the sign-in result can be matched to it on the welcome screen.
        Intent request = shadowOf(welcome).getNextStartedActivity();
        SignInActivity signIn = build(SignInActivity.class, request);
        if (email != null) {
            ((EditText) signIn.findViewById(android.R.id.text1)).setText("Dana Levi");
            ((EditText) signIn.findViewById(android.R.id.text2)).setText(email);
        }
        // button1 confirms with the typed name and email, and button2 backs out.
        signIn.findViewById(email != null ? android.R.id.button1 : android.R.id.button2).performClick();
        // Robolectric does not deliver results between separately built activities, so the result
        // code and intent are handed over by hand.
        shadowOf(welcome).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        final Intent[] started = new Intent[1];
        // The next screen starts only after background work. The one-element array lets the lambda
        // store the intent it finds, since a lambda can capture only effectively final locals.
        if (email != null) waitFor(() -> (started[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Types the two answers the way a user does (tapping each field) and taps Next. */
    private void answer(Activity questions, String first, String second) {
        EditText input1 = questions.findViewById(R.id.input1);
        EditText input2 = questions.findViewById(R.id.input2);
        // Focus moves to each field before it is typed into, as a tap on the field would do.
        input1.requestFocus();
        input1.setText(first);
        input2.requestFocus();
        input2.setText(second);
        click(questions, R.string.welcome_next);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Idling first lets a start that was posted, not made directly, reach the queue.
        idle();
        return build(type, shadowOf(from).getNextStartedActivity());
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        // Fails with both class names if a different screen was started. A null intent throws
        // here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private void click(Activity activity, int textId) {
        View view = find(activity.getWindow().getDecorView(), app.getString(textId));
        // The failure message is the text that was looked for.
        assertNotNull(app.getString(textId), view);
        view.performClick();
        idle();
    }

    /** The visible view showing this text, or null. */
    public static View find(View view, String text) {
        // Only each view's own visibility is checked, so an invisible or gone view hides its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Unlike RemindersTest.clickText, matching ignores case and does not require the view to
        // be clickable.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a button of the showing alert that has this message. */
    public static void dialogButton(int which, int messageId) {
        AlertDialog alert = null;
        // Scans every dialog shown so far, not just the latest. The last showing one with exactly
        // this message wins, and none is a failure.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().equals(RuntimeEnvironment.getApplication().getString(messageId))) {
                alert = (AlertDialog) dialog;
            }
        }
        assertNotNull(alert);
        alert.getButton(which).performClick();
        idle();
    }

    /** Lets the main thread run until the condition holds, as background work (storage, loaders) ends. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Fails once 2000 rounds of 10 ms, about twenty seconds, pass without the condition
            // holding.
            assertTrue("timed out", i < 2000);
            Thread.sleep(10);
            idle();
        }
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
