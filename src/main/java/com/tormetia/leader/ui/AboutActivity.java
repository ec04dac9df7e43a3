/*
 * Shows the app version and, after three taps on the icon, a hidden menu of maintenance actions:
 * sending or restoring a Google Drive backup, creating and sharing a local backup, restoring from
 * a picked file, signing out and factory reset. Each Drive action shows a progress bar, signs out
 * of Google, then starts the Google sign-in screen for a result under its own request code.
 * onActivityResult routes the signed-in account by that code either to fetching the current Drive
 * backup and sharing it, or to restoring from Drive, and every completion path hides the progress
 * bar again. A picked backup file also comes back through onActivityResult and is handed to
 * Backup.restoreBackupFile as a stream.
 */
package com.tormetia.leader.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.tormetia.leader.R;
import com.tormetia.leader.common.Prefs;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.utils.Backup;
import com.tormetia.leader.utils.BackupToGoogleDrive;
import com.tormetia.leader.utils.GoogleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends BaseActivity
{
    /**
     * Request codes tell onActivityResult which flow started a sign-in or a file pick. The two
     * Drive codes share one sign-in handler, which branches on the code again once an account is
     * available.
     */
    private static final int REQUEST_CODE_GOOGLE_DRIVE_LOGIN_SEND = 100;
    private static final int REQUEST_CODE_GOOGLE_DRIVE_LOGIN_RESTORE = 101;
    private static final int REQUEST_CODE_CHOOSE_FILE_TO_RESTORE = 555;

    /**
     * Countdown of icon taps. onIconClick pre-decrements it, so the menu opens on the third tap;
     * later taps push it below zero and return early, so the menu opens once per activity
     * instance.
     */
    private int clicksIcon = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The version text takes two values formatted into the R.string.version resource.
        setContentView(R.layout.activity_about);

        ((TextView)findViewById(R.id.textView26)).setText(this.getString(R.string.version, "3.0.24", 379));
        ((TextView)findViewById(R.id.textView28)).setText("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Both Drive flows land here after sign-in; the success listener decides between sending
        // and restoring by requestCode.
        if (requestCode == REQUEST_CODE_GOOGLE_DRIVE_LOGIN_SEND || requestCode == REQUEST_CODE_GOOGLE_DRIVE_LOGIN_RESTORE)
        {
            GoogleManager.getSignedInAccountFromIntent(data)
                    .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>()
                    {
                        @Override
                        public void onSuccess(GoogleSignInAccount googleSignInAccount)
                        {
                            // With no account there is nothing to send or restore, so only the
                            // progress bar is cleared.
                            if (googleSignInAccount == null)
                            {
                                findViewById(R.id.progressBar2).setVisibility(View.GONE);
                            }
                            else
                            {
                                if (requestCode == REQUEST_CODE_GOOGLE_DRIVE_LOGIN_SEND)
                                {
                                    // Send flow: the current Drive backup arrives as a stream and
                                    // is copied into a cache file named "google_drive_backup",
                                    // which is then shared.
                                    BackupToGoogleDrive.getCurrentBackup(AboutActivity.this, googleSignInAccount, new BackupToGoogleDrive.OnGetCurrentBackupResult()
                                    {
                                        @Override
                                        public void completed(final InputStream current, Exception ex)
                                        {
                                            findViewById(R.id.progressBar2).setVisibility(View.GONE);

                                            // The stream and the exception are checked
                                            // independently, so a callback carrying both shares
                                            // the data and also shows the error.
                                            if (current != null)
                                            {
                                                createBackupAndSend(current, "google_drive_backup");
                                            }

                                            if (ex != null)
                                            {
                                                new AlertDialog.Builder(AboutActivity.this).setTitle("Error").setMessage(ex.getLocalizedMessage()).show();
                                            }
                                        }
                                    });
                                }
                                else if (requestCode == REQUEST_CODE_GOOGLE_DRIVE_LOGIN_RESTORE)
                                {
                                    // Restore flow: local data is replaced from the Drive backup;
                                    // the callback only hides the progress bar and reports an
                                    // error, if there is one.
                                    BackupToGoogleDrive.restore(AboutActivity.this, googleSignInAccount, new BackupToGoogleDrive.OnCompleted()
                                    {
                                        @Override
                                        public void completed(Exception ex)
                                        {
                                            findViewById(R.id.progressBar2).setVisibility(View.GONE);

                                            if (ex != null)
                                            {
                                                new AlertDialog.Builder(AboutActivity.this).setTitle("Error").setMessage(ex.getLocalizedMessage()).show();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            // A failed sign-in only clears the progress bar; no message is shown.
                            findViewById(R.id.progressBar2).setVisibility(View.GONE);
                        }
                    });
        }
        else if (requestCode == REQUEST_CODE_CHOOSE_FILE_TO_RESTORE)
        {
            // Any other result code, such as a cancelled picker, is ignored. The picked Uri is
            // opened read-only, and try-with-resources closes the stream before the descriptor.
            if (resultCode == Activity.RESULT_OK)
            {
                try (ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(data.getData(), "r");
                     InputStream input = new FileInputStream(fileDescriptor.getFileDescriptor()))
                {
                    Backup.restoreBackupFile(this, input);
                }
                catch (IOException e)
                {
                    // A read failure is logged to analytics only; the user sees no message.
                    Analytics.logException(this, e);
                }
            }
        }
    }

    public void onPrivacyClick(View v)
    {
        try
        {
            // A missing handler for the privacy intent is swallowed, and the activity finishes
            // either way.
            startActivity(Prefs.getPrivacyPolicyIntent());
        }
        catch (ActivityNotFoundException ex)
        {
        }
        finish();
    }

    public void onIconClick(View v)
    {
        // Starting from 3, taps leave 2, 1 and then 0, and only that third tap reaches the dialog.
        if (--clicksIcon != 0)
        {
            return;
        }

        // The labels' order defines the "which" index used by the switch below (0 to 5), so
        // reordering labels means reordering cases.
        new AlertDialog.Builder(this).setItems(new String[]{"Send Google Drive Backup", "Restore from Google Drive", "Create Backup & Send", "Restore from Backup File", "Disconnect from User", "Factory Reset"}, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                    {
                        sendGoogleDriveBackup();
                        break;
                    }

                    case 1:
                    {
                        restoreFromGoogleDrive();
                        break;
                    }

                    case 2:
                    {
                        // A null stream tells createBackupAndSend to build a fresh backup instead
                        // of copying one.
                        createBackupAndSend(null, "backup");
                        break;
                    }

                    case 3:
                    {
                        restore();
                        break;
                    }

                    case 4:
                    {
                        signout();
                        break;
                    }

                    case 5:
                    {
                        factoryReset();
                        break;
                    }
                }
            }
        }).show();
    }

    /**
     * Writes either the given stream or a freshly built backup to cacheDir/share/<name>, then
     * offers that file to other apps through a FileProvider content Uri. Reusing the same name
     * means a later call overwrites the earlier file.
     */
    private void createBackupAndSend(final InputStream current, String name)
    {
        try
        {
            File cache = new File(getCacheDir().getAbsolutePath(), "share");
            // The results of mkdirs and createNewFile are not checked; FileOutputStream creates or
            // truncates the file itself and throws IOException if it can't.
            cache.mkdirs();
            File file = new File(cache, name);
            file.createNewFile();
            try (FileOutputStream stream = new FileOutputStream(file))
            {
                if (current != null)
                {
                    // Copies in 8192-byte chunks until read returns -1; a 20000-byte backup is
                    // written as 8192, 8192 and 3616 bytes.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = current.read(buffer, 0, buffer.length)) != -1)
                    {
                        stream.write(buffer, 0, len);
                    }
                }
                else
                {
                    // With no source stream, the backup content is written straight into the cache
                    // file.
                    Backup.createBackupFile(this, stream);
                }
            }

            // The authority is the package name plus ".fileprovider"; getUriForFile throws
            // IllegalArgumentException when the file lies outside the provider's configured paths.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            if (uri != null)
            {
                Intent i = new Intent(Intent.ACTION_SEND);
                // The read grant lets the receiving app open the content Uri of this private cache
                // file.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setType("application/zip");
                i.putExtra(Intent.EXTRA_STREAM, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                try
                {
                    // If no app can receive the share, the exception is swallowed and nothing
                    // happens.
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                }
            }
        }
        catch (IOException ex)
        {
            Analytics.logException(this, ex);
        }
    }

    private void restoreFromGoogleDrive()
    {
        // Restoring overwrites current data, so it asks first; the neutral Cancel button has no
        // listener and just closes the dialog.
        new AlertDialog.Builder(this).setTitle("Restore From Google Drive").setMessage("Current existing data will be deleted!\nAre you sure?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The progress bar stays up until one of the sign-in result handlers hides it.
                findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);

                // The sign-in intent is launched only after sign-out completes; the sign-out error
                // is ignored, and sign-in starts regardless.
                GoogleManager.googleSignOut(AboutActivity.this, new GoogleManager.OnGoogleSignOutCompleted()
                {
                    @Override
                    public void signOutCompleted(Exception ex)
                    {
                        // The RESTORE request code makes onActivityResult call
                        // BackupToGoogleDrive.restore once an account is returned.
                        startActivityForResult(GoogleManager.buildGoogleSignInClient(AboutActivity.this).getSignInIntent(), REQUEST_CODE_GOOGLE_DRIVE_LOGIN_RESTORE);
                    }
                });
            }
        }).setNeutralButton(android.R.string.cancel, null).show();
    }

    private void sendGoogleDriveBackup()
    {
        findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);

        GoogleManager.googleSignOut(this, new GoogleManager.OnGoogleSignOutCompleted()
        {
            @Override
            public void signOutCompleted(Exception ex)
            {
                // The SEND request code makes onActivityResult fetch and share the current Drive
                // backup.
                startActivityForResult(GoogleManager.buildGoogleSignInClient(AboutActivity.this).getSignInIntent(), REQUEST_CODE_GOOGLE_DRIVE_LOGIN_SEND);
            }
        });
    }

    private void restore()
    {
        new AlertDialog.Builder(this).setTitle("Restore").setMessage("Current existing data will be deleted!\nAre you sure?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Any openable document of any MIME type can be picked; the result returns under
                // REQUEST_CODE_CHOOSE_FILE_TO_RESTORE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE_TO_RESTORE);
            }
        }).setNeutralButton(android.R.string.cancel, null).show();
    }

    private void signout()
    {
        // The task returned by signOut is not observed, so this screen gets no completion or
        // error.
        AuthUI.getInstance().signOut(this);
    }

    private void factoryReset()
    {
        new AlertDialog.Builder(this).setTitle("Factory Reset").setMessage("Current existing data will be deleted!\nAre you sure?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Runs only after the user confirms the warning dialog.
                Backup.factoryReset(AboutActivity.this);
            }
        }).setNeutralButton(android.R.string.cancel, null).show();
    }
}
