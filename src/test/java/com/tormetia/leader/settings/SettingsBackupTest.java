/*
 * Tests the backup settings screen: signing in through a sign-in activity run inside the test,
 * backing up and restoring, and the daily backup run through WorkManager and the system job
 * scheduler. It also holds the static helpers the other settings tests import: newProcess,
 * waitFor, dialog, click, find, fragment, clickPreference and customerNames. Uploads, downloads
 * and work run off the main thread, so tests poll with waitFor, which idles the main looper
 * between checks. openSettings and openBackup set the settings field, and signIn sets user, which
 * backupTime needs to look up the stored backup.
 */
package com.tormetia.leader.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.WorkManagerImpl;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.StorageMetadata;
import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.utils.Backup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    private Context app;
    private Activity settings;
    /**
     * Null until signIn runs, so backupTime only finds a backup once a user has signed in.
     */
    private FirebaseUser user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        newProcess(app);
        Prefs.setWelcomeComplete(app, true);
    }

    /** Each test a new process: the app's process-wide instances that earlier tests left start anew on this app. */
    public static void newProcess(Context app) {
        // The open database is closed and the static nulled so the next getInstance builds a new
        // helper on this test's application.
        DbHelper.getInstance(app).close();
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // Both WorkManager statics are nulled because WorkManager.initialize throws when an
        // instance already exists.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    // J20: sign in from the backup settings, back up now, change the data, restore the backup
    @Test
    public void j20_signInBackUpChangeDataRestore() throws Exception {
        SettingsBackupFragment backup = openBackup();
        assertEquals(app.getString(R.string.backup_account_tap_to_set), text(backup, R.id.textViewAccount));
        signIn(backup, "dana@example.com");
        assertEquals("dana@example.com", text(backup, R.id.textViewAccount));
        // no backup in the account yet: the daily backup is turned on
        assertEquals(app.getString(R.string.backup_auto_on), text(backup, R.id.textViewAutoBackup));

        // One customer and a business name are backed up, then both are changed before the
        // restore.
        DbHelper.getInstance(app).addCustomer("manual", "customer", "Avi Levi", "Bikes Ltd");
        Prefs.setBusinessName(app, "Avi's Bikes");
        backUpNow(backup);
        DbHelper.getInstance(app).addCustomer("manual", "lead", "Bella Cohen", "");
        Prefs.setBusinessName(app, "Changed");
        backup.getView().findViewById(R.id.buttonRestore).performClick();
        AtomicReference<Intent> relaunch = new AtomicReference<>();
        // getNextStartedActivity consumes what it returns, so updateAndGet keeps the first
        // non-null intent instead of losing it on the next poll.
        waitFor(() -> relaunch.updateAndGet(i -> i != null ? i : shadowOf(settings).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), relaunch.get().getComponent().getClassName());
        // The relaunch clears the task so no screen left from before the restore stays open.
        assertTrue((relaunch.get().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Only the backed-up customer is left, so the restore replaced the database rather than
        // merging into it.
        assertEquals(List.of("Avi Levi"), customerNames(app));
        assertEquals("Avi's Bikes", Prefs.getBusinessName(app));
    }

    // A signed-in user's "Backup account" entry asks before signing out; backing out of the sign-in leaves none
    @Test
    public void backupAccountEntryAsksBeforeChangingAccount() throws Exception {
        signIn(openBackup(), "fay@example.com");
        // For a signed-in user, the account entry starts another SettingsActivity, which is built
        // from that intent below.
        clickPreference(fragment(openSettings(), PreferenceFragment.class), app.getString(R.string.pref_title_backup_account));
        Intent account = shadowOf(settings).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, account).setup().get();
        SettingsBackupFragment backup = fragment(settings, SettingsBackupFragment.class);
        shadowOf(settings).clearNextStartedActivities();
        waitFor(() -> backup.getView().findViewById(R.id.buttonBackup).isEnabled());
        // The confirmation is taken as the second-newest dialog shown, since another dialog is
        // shown after it.
        View confirm = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).getWindow().getDecorView();
        assertTrue(find(confirm, TextView.class, app.getString(R.string.backup_change_account_message2)) != null);
        click(confirm, app.getString(android.R.string.yes));
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // Cancelling the sign-in that follows the yes answer leaves the account unset, so the yes
        // had already signed the user out.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> backup.getView().findViewById(R.id.buttonBackup).isEnabled());
        assertEquals(app.getString(R.string.backup_account_tap_to_set), text(backup, R.id.textViewAccount));
    }

    // The account entry's question is asked once, not again when the screen is made anew (a rotation)
    @Test
    public void backupAccountEntryAsksOnceAcrossRecreation() throws Exception {
        signIn(openBackup(), "fay@example.com");
        clickPreference(fragment(openSettings(), PreferenceFragment.class), app.getString(R.string.pref_title_backup_account));
        ActivityController<SettingsActivity> account = Robolectric.buildActivity(SettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        account.recreate();
        ShadowLooper.idleMainLooper();
        int asked = 0;
        // The shown-dialog list keeps dialogs from before and after the recreation, so a count of
        // 1 means the question was not asked again.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (find(d.getWindow().getDecorView(), TextView.class, app.getString(R.string.backup_change_account_message2)) != null) asked++;
        }
        assertEquals(1, asked);
    }

    // The screen made anew while the sign-in screen showed (a rotation): once signed in, a backup shows its progress
    // and holds the screen's other actions until it ends
    @Test
    public void signInEndedAfterRecreationThenBackupShowsProgress() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsBackupFragment.class.getName())).setup();
        settings = controller.get();
        fragment(settings, SettingsBackupFragment.class).getView().findViewById(R.id.layoutAccount).performClick();
        // The sign-in request is captured before the recreation, and its result is delivered to
        // the recreated activity.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        controller.recreate();
        settings = controller.get();
        // The recreated activity holds a new fragment instance, which is the one whose views are
        // checked.
        SettingsBackupFragment backup = fragment(settings, SettingsBackupFragment.class);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        ((EditText) signIn.findViewById(android.R.id.text1)).setText("Ina");
        ((EditText) signIn.findViewById(android.R.id.text2)).setText("ina@example.com");
        signIn.findViewById(android.R.id.button1).performClick();
        shadowOf(settings).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // With no earlier backup in the account, signing in turns the daily backup on.
        waitFor(() -> text(backup, R.id.textViewAutoBackup).equals(app.getString(R.string.backup_auto_on)));
        assertEquals("ina@example.com", text(backup, R.id.textViewAccount));
        backup.getView().findViewById(R.id.buttonBackup).performClick();
        // The backup button is disabled while the backup runs and enabled again when it ends.
        assertFalse(backup.getView().findViewById(R.id.buttonBackup).isEnabled());
        waitFor(() -> backup.getView().findViewById(R.id.buttonBackup).isEnabled());
    }

    // J20: the daily backup is a job on the network the user chose; run by the system, it uploads
    @Test
    public void j20_dailyBackupOnChosenNetworkUploads() throws Exception {
        SettingsBackupFragment backup = openBackup();
        signIn(backup, "gil@example.com");
        // Wi-Fi only is the default choice, and it is scheduled as an unmetered-network job.
        assertEquals(app.getString(R.string.backup_via_wifi_only), text(backup, R.id.textViewBackupVia));
        waitFor(() -> jobNetworks().equals(Set.of(JobInfo.NETWORK_TYPE_UNMETERED)));

        backup.getView().findViewById(R.id.layoutBackupVia).performClick();
        click(dialog(), app.getString(R.string.backup_via_any_network));
        assertEquals(app.getString(R.string.backup_via_any_network), text(backup, R.id.textViewBackupVia));
        // Comparing with a one-element set requires every pending job to use the chosen network; a
        // leftover unmetered job would keep the set from matching.
        waitFor(() -> jobNetworks().equals(Set.of(JobInfo.NETWORK_TYPE_ANY)));

        // false means the work did not ask to be retried; the upload is then confirmed by a backup
        // time above 0.
        assertFalse(runBackupWork());
        assertTrue(backupTime() > 0);
    }

    // The daily run uploads nothing for a signed-out user, nor when the last backup is under 20 hours old
    @Test
    public void dailyRunUploadsNothingWhenSignedOutOrRecent() throws Exception {
        signIn(openBackup(), "hila@example.com");
        // signed out from the About screen's menu: the job stays
        AuthUI.getInstance().signOut(app);
        assertFalse(runBackupWork());
        assertEquals(0, backupTime());

        SettingsBackupFragment backup = openBackup();
        signIn(backup, "hila@example.com");
        backUpNow(backup);
        long manual = backupTime();
        // A backup made just before makes the daily run ask for a retry and keep the earlier
        // backup time.
        assertTrue("retried later", runBackupWork());
        assertEquals(manual, backupTime());
    }

    // A daily run that cannot read one of the database's files uploads no partial backup and is retried
    @Test
    public void dailyRunUploadsNothingWhenADatabaseFileCannotBeRead() throws Exception {
        signIn(openBackup(), "ido@example.com");
        File db = app.getDatabasePath("leader.sqlite");
        // a journal listed beside the database and gone when it is opened
        Files.createSymbolicLink(new File(db.getParent(), "leader.sqlite-journal").toPath(), new File(db.getParent(), "gone").toPath());
        assertTrue("retried later", runBackupWork());
        // No backup time means nothing, not even part of the files, was uploaded.
        assertEquals(0, backupTime());
    }

    private Activity openSettings() {
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private SettingsBackupFragment openBackup() {
        clickPreference(fragment(openSettings(), PreferenceFragment.class), app.getString(R.string.pref_title_backup));
        return fragment(settings, SettingsBackupFragment.class);
    }

    /** Taps the account row (ignored while the sign-in is open already), signs in and hands the result back. */
    private void signIn(SettingsBackupFragment backup, String email) throws Exception {
        // The account row is tapped once; the sign-in activity is then built from the requested
        // intent and filled in.
        backup.getView().findViewById(R.id.layoutAccount).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        ((EditText) signIn.findViewById(android.R.id.text1)).setText("Dana");
        ((EditText) signIn.findViewById(android.R.id.text2)).setText(email);
        signIn.findViewById(android.R.id.button1).performClick();
        // Cleared before the result is delivered, so later reads see only activities the result
        // starts.
        shadowOf(settings).clearNextStartedActivities();
        shadowOf(settings).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // The backup button being enabled again marks the end of the sign-in handling.
        waitFor(() -> backup.getView().findViewById(R.id.buttonBackup).isEnabled());
        user = FirebaseAuth.getInstance().getCurrentUser();
    }

    private void backUpNow(SettingsBackupFragment backup) throws Exception {
        backup.getView().findViewById(R.id.buttonBackup).performClick();
        waitFor(() -> !text(backup, R.id.textViewLastBackup).equals(app.getString(R.string.backup_last, "--")));
    }

    /** The networks of the jobs the system was given. */
    private Set<Integer> jobNetworks() {
        Set<Integer> networks = new HashSet<>();
        // Reads the jobs the scheduler holds; network types are collected into a set, so jobs with
        // the same type count once.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) networks.add(job.getNetworkType());
        return networks;
    }

    /** Runs the backup work as the system does when its job is due; true when it asks to be retried. */
    private boolean runBackupWork() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        // The listener records needsReschedule when the work ends; waitFor polls until that value
        // is set.
        AtomicReference<Boolean> retry = new AtomicReference<>();
        ExecutionListener listener = (id, needsReschedule) -> retry.set(needsReschedule);
        workManager.getProcessor().addExecutionListener(listener);
        // Starts the first work enqueued under the unique name "backup" by its id; an index error
        // follows if none is enqueued.
        workManager.startWork(workManager.getWorkInfosForUniqueWork("backup").get().get(0).getId().toString());
        waitFor(() -> retry.get() != null);
        // Removed so runs in later calls do not write into this call's reference.
        workManager.getProcessor().removeExecutionListener(listener);
        return retry.get();
    }

    /** Creation time of the account's stored backup, 0 when there is none (a blocking call, so off the main thread). */
    private long backupTime() throws Exception {
        AtomicReference<StorageMetadata> metadata = new AtomicReference<>();
        // A separate thread is started and joined, so the caller still waits for the result.
        Thread thread = new Thread(() -> metadata.set(Backup.getBackupMetadata(app, user, null)));
        thread.start();
        thread.join();
        // Returns 0 when no metadata comes back, which the tests read as no backup.
        return metadata.get() == null ? 0 : metadata.get().getCreationTimeMillis();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    public static List<String> customerNames(Context app) {
        List<String> names = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion or read fails.
        try (Cursor cursor = DbHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT name FROM customers", null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        }
        return names;
    }

    /** Idles the main thread while background work (uploads, downloads, WorkManager) goes on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling and a 10 ms sleep, about 10 seconds plus idle time. The
        // final assert checks the condition once more and fails if it is still false.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static View dialog() {
        // Idling first lets posted dialog shows run; getLatestDialog is null, and this throws,
        // when no dialog has been shown.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the list item showing text, or else the view showing it (or its clickable parent). */
    public static void click(View root, String text) {
        // Looks only at the first ListView in the tree, matching items by their String.valueOf
        // text.
        ListView list = find(root, ListView.class, null);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        View view = find(root, TextView.class, text);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        if (view == null) throw new AssertionError("No " + text);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static <T> T find(View view, Class<T> type, String text) {
        // A depth-first search that returns the first match. With non-null text, the type must be
        // a TextView or one of its subclasses, or the cast throws.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static <T> T fragment(Activity activity, Class<T> type) {
        // Returns the first fragment of the type in the manager's order, so a base type such as
        // PreferenceFragment matches whichever screen comes first.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("No " + type);
    }

    /** Taps the setting with this title in the list, as the user does. */
    static void clickPreference(PreferenceFragment fragment, String title) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The title is compared with String.equals, so a styled title that is not a String
            // never matches.
            if (item instanceof Preference && title.equals(((Preference) item).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails when no row has this title, for example when the preference is absent from the
        // shown screen.
        throw new AssertionError("No setting " + title);
    }
}
