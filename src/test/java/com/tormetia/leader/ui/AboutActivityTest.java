/*
 * Robolectric tests drive the About screen's hidden menu to create, send and restore local and
 * Google Drive backups, to sign out and to factory reset; one more test covers the old-version
 * screen's store link. Each test starts from setUp's fresh state: the welcome is marked done and
 * exactly one customer is stored. A restore is judged by that single customer remaining after
 * another was added. menu() builds a new About activity and stores it in `about`, and googleSignIn
 * and assertRelaunched read that field, so they only work after a menu() call. Drive restores hand
 * a Google account back through googleSignIn, and a finished restore or reset shows up as a
 * relaunch of MainActivity that clears the task.
 */
package com.tormetia.leader.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.auth.SignInActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.service.BackupWorker;
import com.tormetia.leader.settings.SettingsBackupTest;
import com.tormetia.leader.utils.Backup;
import com.tormetia.leader.utils.BackupToGoogleDrive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.tormetia.leader.settings.SettingsBackupTest.click;
import static com.tormetia.leader.settings.SettingsBackupTest.customerNames;
import static com.tormetia.leader.settings.SettingsBackupTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private Context app;
    /**
     * Holds the About instance from the latest menu() call; helpers read the started activities
     * and results from it.
     */
    private Activity about;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        SettingsBackupTest.newProcess(app);
        // The factory reset test checks that this flag goes back to false.
        Prefs.setWelcomeComplete(app, true);
        // The single baseline customer; the restore and reset tests compare the customer list
        // against it.
        DbHelper.getInstance(app).addCustomer("manual", "customer", "Avi Levi", "");
    }

    // J21: the hidden menu's backup file: created and sent, then, after a change, restored from the picked file
    @Test
    public void j21_localBackupFileCreateThenRestore() {
        menu("Create Backup & Send");
        // menu() cleared earlier starts, so this is the activity the chosen item started.
        Intent send = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());

        // Added after the backup was made, so a restore that really replaces the data must drop it
        // again.
        DbHelper.getInstance(app).addCustomer("manual", "customer", "Bella Cohen", "");
        menu("Restore from Backup File");
        // The restore asks for confirmation before opening the file picker.
        click(dialog(), app.getString(android.R.string.yes));
        ShadowActivity.IntentForResult pick = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Hands back the zip's stream URI from the send intent as the picked file, so the restore
        // reads the backup made above.
        shadowOf(about).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        assertRelaunched();
        assertEquals(List.of("Avi Levi"), customerNames(app));
    }

    // J21: the Drive backup an older version made is sent on, then restored, each after a Google sign-in
    @Test
    public void j21_driveBackupSendAndRestore() throws Exception {
        // A sign-in account built from a plain Account, with no real sign-in behind it.
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("dana@example.com", "com.google"));
        // Called directly to leave a Drive backup in place before the menu is used; a null
        // callback asks for no result.
        BackupToGoogleDrive.backup(app, account, null);
        // Runs the backup's pending main-looper work so it is complete before the data changes.
        ShadowLooper.idleMainLooper();
        DbHelper.getInstance(app).addCustomer("manual", "customer", "Bella Cohen", "");

        menu("Send Google Drive Backup");
        googleSignIn(account);
        Intent send = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the downloaded Drive copy, not a freshly made local zip.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/google_drive_backup"));

        menu("Restore from Google Drive");
        click(dialog(), app.getString(android.R.string.yes));
        // The progress bar shows once the restore is confirmed, before sign-in returns, and is
        // hidden again after the relaunch.
        assertEquals(View.VISIBLE, about.findViewById(R.id.progressBar2).getVisibility());
        googleSignIn(account);
        assertRelaunched();
        assertEquals(View.GONE, about.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(List.of("Avi Levi"), customerNames(app));
    }

    // A Drive backup that cannot read one of the database's files fails and stores no partial backup
    @Test
    public void driveBackupFailsWhenADatabaseFileCannotBeRead() throws Exception {
        File db = app.getDatabasePath("leader.sqlite");
        // Puts the journal file beside the database as a link to a file that does not exist, so
        // reading it during the backup fails.
        Files.createSymbolicLink(new File(db.getParent(), "leader.sqlite-journal").toPath(), new File(db.getParent(), "gone").toPath());
        AtomicReference<Exception> error = new AtomicReference<>();
        // error::set keeps whatever failure the backup reports so it can be asserted after the
        // looper runs.
        BackupToGoogleDrive.backup(app, GoogleSignInAccount.fromAccount(new Account("dana@example.com", "com.google")), error::set);
        ShadowLooper.idleMainLooper();
        assertNotNull(error.get());
        // A failed backup must not leave a zip in the folder that stands in for Drive.
        assertFalse(new File(app.getFilesDir(), "drive_appfolder/backup.zip").exists());
    }

    // A Drive backup cut short: the restore from it shows the error instead of passing as done
    @Test
    public void driveRestoreOfACutBackupShowsTheError() throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("dana@example.com", "com.google"));
        BackupToGoogleDrive.backup(app, account, null);
        ShadowLooper.idleMainLooper();
        Path zip = new File(app.getFilesDir(), "drive_appfolder/backup.zip").toPath();
        // Keeps only the first half of the zip (integer division, e.g. 1001 bytes leave 500),
        // cutting the archive short.
        Files.write(zip, Arrays.copyOf(Files.readAllBytes(zip), (int) Files.size(zip) / 2));

        menu("Restore from Google Drive");
        click(dialog(), app.getString(android.R.string.yes));
        googleSignIn(account);
        // The restore must end in a dialog that shows an "Error" text rather than a relaunch.
        assertNotNull(SettingsBackupTest.find(dialog(), TextView.class, "Error"));
    }

    // J21: sign out keeps the data; factory reset deletes data and settings, signs out, stops the daily backup
    @Test
    public void j21_signOutThenFactoryReset() throws Exception {
        signInToBackupAccount();
        menu("Disconnect from User");
        // Signing out ends the Firebase session but leaves the stored customer.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(List.of("Avi Levi"), customerNames(app));

        // Signs in again so the reset has a session and a scheduled backup to undo.
        signInToBackupAccount();
        menu("Factory Reset");
        click(dialog(), app.getString(android.R.string.yes));
        assertRelaunched();
        assertEquals(List.of(), customerNames(app));
        assertFalse(Prefs.getWelcomeComplete(app));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The backup job's cancel is polled for instead of asserted at once.
        SettingsBackupTest.waitFor(() -> !BackupWorker.isScheduled(app));
    }

    // J21: the old-version screen leads to the app's store page
    @Test
    public void j21_oldVersionScreenOpensStore() {
        // Opened directly with its own intent, not through the About menu.
        Activity old = Robolectric.buildActivity(OldVersionActivity.class, new Intent(app, OldVersionActivity.class)).setup().get();
        click(old.getWindow().getDecorView(), app.getString(R.string.old_version_update));
        Intent store = shadowOf(old).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from this app's package name.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    /** Opens About as the drawer does, taps the icon three times and picks the item. */
    private void menu(String item) {
        // A new About each call, replacing the previous instance in the field.
        about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        // The icon is looked up by type alone, as the first ImageView in the window.
        View icon = SettingsBackupTest.find(about.getWindow().getDecorView(), ImageView.class, null);
        for (int i = 0; i < 3; i++) icon.performClick();
        // Clears starts made while opening, so checks after the menu item see only what the item
        // started.
        shadowOf(about).clearNextStartedActivities();
        click(dialog(), item);
    }

    /** The Google sign-in screen the app started hands the account back, as it does on success. */
    private void googleSignIn(GoogleSignInAccount account) throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Polls because the sign-in request is only started after the sign-out; the one-slot array
        // lets the lambda keep what it found.
        RemindersTest.waitUntil(() -> (started[0] = shadowOf(about).getNextStartedActivityForResult()) != null); // after the sign-out
        ShadowActivity.IntentForResult request = started[0];
        // The request must target Google's sign-in hub screen.
        assertEquals(SignInHubActivity.class.getName(), request.intent.getComponent().getClassName());
        // Clears the sign-in start so later checks see only what follows the result.
        shadowOf(about).clearNextStartedActivities();
        // The account goes back under the extra key "googleSignInAccount", in a RESULT_OK result.
        shadowOf(about).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // Runs the work the result posted, such as the Drive download or restore.
        ShadowLooper.idleMainLooper();
    }

    /** Through the app's sign-in intent and screen; the daily backup is then scheduled, as the main screen does. */
    private void signInToBackupAccount() {
        // Fills the sign-in screen's two fields (text1 and text2) and submits with button1.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, Backup.getSignInIntent(app)).setup().get();
        ((EditText) signIn.findViewById(android.R.id.text1)).setText("Dana");
        ((EditText) signIn.findViewById(android.R.id.text2)).setText("dana@example.com");
        signIn.findViewById(android.R.id.button1).performClick();
        // Schedules the daily backup job so the factory reset test can check that it is cancelled.
        BackupWorker.schedule(app, true);
    }

    /**
     * Needs `about` from menu(); checks that the next started activity is MainActivity with
     * FLAG_ACTIVITY_CLEAR_TASK set, meaning the app restarts on a fresh task.
     */
    private void assertRelaunched() {
        Intent relaunch = shadowOf(about).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
