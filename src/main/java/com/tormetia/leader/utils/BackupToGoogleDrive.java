/*
 * Copies the app's SQLite database files and shared preferences into one zip named "backup.zip" in
 * the Google Drive app folder, and restores from it. Each Drive method builds its clients from a
 * GoogleSignInAccount and reports through one of the small callback interfaces below. restore and
 * getCurrentBackup first call getBackupMetadata to find the file and then open it read-only.
 * backup deletes any existing matches before writing a new one. createBackupFile and
 * restoreBackupFile do the zip work on plain streams; both close the DbHelper instance before
 * touching files, and restoreBackupFile always ends by relaunching the app.
 */
package com.tormetia.leader.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.TransferPreferences;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.NotificationsManager;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.service.BackupWorker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupToGoogleDrive {
    /**
     * Chunk size used when copying file bytes into and out of the zip.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Whitelist checked by the preferences ObjectInputStream in restoreBackupFile; any other class
     * name in the stream raises InvalidClassException. Number is listed because Long, Integer and
     * Float extend it, and deserialization also resolves the superclass descriptor.
     */
    private static final Set<String> PREFERENCES_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.HashSet",
            "java.util.LinkedHashSet",
            "java.lang.String",
            "java.lang.Number",
            "java.lang.Long",
            "java.lang.Integer",
            "java.lang.Float",
            "java.lang.Boolean"));

    /**
     * Receives null on success, or the exception that stopped the operation.
     */
    public interface OnCompleted {
        void completed(Exception e);
    }
    /**
     * metadata is null when no backup was found or when the lookup failed; error is null unless a
     * step failed.
     */
    public interface OnBackupMetadataResult {
        void backupMetadataResult(Metadata metadata, Exception error);
    }
    /**
     * Receives a stream over the backup contents, or null and an error; the receiver owns the
     * stream.
     */
    public interface OnGetCurrentBackupResult {
        void completed(InputStream inputStream, Exception e);
    }
    /**
     * Receives null when reading the preferences fails, so the cause is not passed on.
     */
    public interface OnUploadPreferences {
        void uploadPreferences(TransferPreferences transferPreferences);
    }
    
    /**
     * Returns null for null input, otherwise the message; for an ApiException it is replaced by
     * "code: name", for example status 7 gives "7: " followed by the sign-in status code string.
     */
    public static String getErrorString(Exception e) {
        String errorString = null;
        if (e != null) {
            errorString = e.getMessage();
            if (e instanceof ApiException) {
                ApiException ae = (ApiException) e;
                errorString = String.format(Locale.US, "%d: %s", ae.getStatusCode(), GoogleSignInStatusCodes.getStatusCodeString(ae.getStatusCode()));
            }
        }
        return errorString;
    }
    /**
     * Fetches the Drive transfer preferences asynchronously and hands them, or null on failure, to
     * the callback.
     */
    public static void getUploadPreferences(final Context context, final GoogleSignInAccount account, final OnUploadPreferences uploadPreferences) {
        DriveClient driveClient = Drive.getDriveClient(context, account);

        Task<TransferPreferences> getUploadPreferencesTask = driveClient.getUploadPreferences();
        getUploadPreferencesTask
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (uploadPreferences != null) {
                            uploadPreferences.uploadPreferences(null);
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<TransferPreferences>() {
                    @Override
                    public void onSuccess(TransferPreferences transferPreferences) {
                        if (uploadPreferences != null) {
                            uploadPreferences.uploadPreferences(transferPreferences);
                        }
                    }
                });
    }
    /**
     * Applies new transfer preferences; the callback gets task.getException(), which is null when
     * the call succeeded.
     */
    public static void setUploadPreferences(final Context context, final GoogleSignInAccount account, TransferPreferences transferPreferences, final OnCompleted completed) {
        final DriveClient driveClient = Drive.getDriveClient(context, account);
        driveClient
                .setUploadPreferences(transferPreferences)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (completed != null) {
                            completed.completed(task.getException());
                        }
                    }
                });
    }
    /**
     * Looks up the newest known backup: request a Drive sync, then get the app folder, then query
     * its children by the exact title "backup.zip".
     */
    public static void getBackupMetadata(final Context context, final GoogleSignInAccount account, final OnBackupMetadataResult backupMetadataResult) {
        final DriveResourceClient driveResourceClient = Drive.getDriveResourceClient(context, account);
        final DriveClient driveClient = Drive.getDriveClient(context, account);

        // Shared by the folder and the query steps, so either failure reaches the callback with
        // null metadata.
        final OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (backupMetadataResult != null) {
                    backupMetadataResult.backupMetadataResult(null, e);
                }
            }
        };

        // The continuation ignores the sync result, so a failed sync still goes on to the app
        // folder lookup.
        driveClient
                .requestSync()
                .continueWithTask(new Continuation<Void, Task<DriveFolder>>() {
                    @Override
                    public Task<DriveFolder> then(Task<Void> task) throws Exception {
                        return driveResourceClient.getAppFolder();
                    }
                })
                .addOnFailureListener(onFailureListener)
                .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(DriveFolder driveFolder) {
                        Query query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TITLE, "backup.zip"))
                                .build();

                        driveResourceClient
                                .queryChildren(driveFolder, query)
                                .addOnFailureListener(onFailureListener)
                                .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                                    @Override
                                    public void onSuccess(MetadataBuffer metadataBuffer) {
                                        if (backupMetadataResult != null) {
                                            // Only the first match is reported; if several files
                                            // share the title, the rest are ignored.
                                            backupMetadataResult.backupMetadataResult(metadataBuffer.getCount() > 0 ? metadataBuffer.get(0) : null, null);
                                        }
                                        // The callbacks read the metadata before they return, so
                                        // the buffer is released after them.
                                        metadataBuffer.release();
                                    }
                                });
                    }
                });
    }

    /**
     * Downloads the backup found by getBackupMetadata and applies it through restoreBackupFile,
     * reporting once through completed.
     */
    public static void restore(final Context context, final GoogleSignInAccount account, final OnCompleted completed) {
        final DriveResourceClient driveResourceClient = Drive.getDriveResourceClient(context, account);
        
        final OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (completed != null) {
                    completed.completed(e);
                }
            }
        };
        
        getBackupMetadata(context, account, new OnBackupMetadataResult() {
            @Override
            public void backupMetadataResult(Metadata metadata, Exception error) {
                // Null metadata with no error means the query succeeded but found nothing, which
                // is reported as a localized "no backup" exception.
                if (metadata == null) {
                    if (completed != null)
                        completed.completed(error != null ?
                                error : new Exception(context.getString(R.string.backup_restore_no_backup)));
                    
                    return;
                }
                
                DriveFile driveFile = metadata.getDriveId().asDriveFile();

                driveResourceClient
                        .openFile(driveFile, DriveFile.MODE_READ_ONLY)
                        .addOnFailureListener(onFailureListener)
                        .addOnSuccessListener(new OnSuccessListener<DriveContents>() {
                            @Override
                            public void onSuccess(DriveContents driveContents) {
                                try {
                                    // restoreBackupFile starts the launch activity in its finally
                                    // block, so the app relaunches before completed is called
                                    // here, even when it throws.
                                    restoreBackupFile(context, driveContents.getInputStream());
                                } catch (IOException e) {
                                    onFailureListener.onFailure(e);
                                    return;
                                }

                                // restoreBackupFile already removes this key in its finally block;
                                // this second removal runs only after a successful restore.
                                Prefs.getSharedPreferences(context).edit().remove("requestAppPermissionsCount").apply();

                                if (completed != null) {
                                    completed.completed(null);
                                }
                            }
                        });
            }
        });
    }
    /**
     * Replaces the backup in the app folder: delete every file titled "backup.zip", then create
     * new contents, fill them with createBackupFile and save them under the same title. Unlike
     * getBackupMetadata it does not request a sync first.
     */
    public static void backup(final Context context, final GoogleSignInAccount account, final OnCompleted completed) {
        final DriveResourceClient driveResourceClient = Drive.getDriveResourceClient(context, account);
        
        final OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (completed != null) {
                    completed.completed(e);
                }
            }
        };

        driveResourceClient
                .getAppFolder()
                .addOnFailureListener(onFailureListener)
                .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(final DriveFolder driveFolder) {
                        Query query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TITLE, "backup.zip"))
                                .build();

                        driveResourceClient
                                .queryChildren(driveFolder, query)
                                .addOnFailureListener(onFailureListener)
                                .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                                    @Override
                                    public void onSuccess(MetadataBuffer metadataBuffer) {
                                        // One delete task per match; with no matches the list is
                                        // empty and whenAll completes at once with success.
                                        final List<Task<?>> backupDeleteTaskList = new ArrayList<>(metadataBuffer.getCount());

                                        for (Metadata metadata : metadataBuffer) {
                                            DriveResource driveResource = metadata.getDriveId().asDriveResource();

                                            backupDeleteTaskList.add(driveResourceClient.delete(driveResource));
                                        }

                                        // The drive ids were already turned into delete tasks, so
                                        // the buffer can be released before those tasks finish.
                                        metadataBuffer.release();
                                        
                                        // This failure listener reports a failed delete; the
                                        // continuation then returns a canceled task so no new
                                        // backup is written.
                                        Tasks.whenAll(backupDeleteTaskList)
                                                .addOnFailureListener(onFailureListener)
                                                .continueWithTask(new Continuation<Void, Task<DriveContents>>() {
                                                    @Override
                                                    public Task<DriveContents> then(Task<Void> task) throws Exception {
                                                        // A failed delete was reported by the listener
                                                        // above, so no new backup is made.
                                                        if (!task.isSuccessful())
                                                            return Tasks.forCanceled();
                                                        return driveResourceClient.createContents();
                                                    }
                                                })
                                                .continueWithTask(new Continuation<DriveContents, Task<DriveFile>>() {
                                                    @Override
                                                    public Task<DriveFile> then(Task<DriveContents> task) throws Exception {
                                                        // A canceled task reaches neither the failure nor
                                                        // the success listener below, so the delete failure
                                                        // stays the only callback.
                                                        if (task.isCanceled())
                                                            return Tasks.forCanceled();
                                                        DriveContents driveContents = task.getResult();

                                                        // Writes and closes the contents' output stream; an
                                                        // IOException thrown here fails the task and reaches
                                                        // the failure listener below.
                                                        createBackupFile(context, driveContents.getOutputStream());

                                                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                                                .setTitle("backup.zip")
                                                                .setMimeType("application/zip")
                                                                .build();

                                                        // The new file goes into the same app folder that
                                                        // was queried, so the next lookup finds it by title.
                                                        return driveResourceClient.createFile(driveFolder, changeSet, driveContents);
                                                    }
                                                })
                                                .addOnFailureListener(onFailureListener)
                                                .addOnSuccessListener(new OnSuccessListener<DriveFile>() {
                                                    @Override
                                                    public void onSuccess(DriveFile driveFile) {
                                                        if (completed != null) {
                                                            completed.completed(null);
                                                        }
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }
    /**
     * Same lookup and open as restore, but the opened stream is handed to the caller instead of
     * being applied.
     */
    public static void getCurrentBackup(final Context context, GoogleSignInAccount account, final OnGetCurrentBackupResult completed) {
        final DriveResourceClient driveResourceClient = Drive.getDriveResourceClient(context, account);

        final OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (completed != null) {
                    completed.completed(null, e);
                }
            }
        };

        getBackupMetadata(context, account, new OnBackupMetadataResult() {
            @Override
            public void backupMetadataResult(Metadata metadata, Exception error) {
                if (metadata == null) {
                    completed.completed(null, error != null ?
                            error : new Exception(context.getString(R.string.backup_restore_no_backup)));

                    return;
                }

                DriveFile driveFile = metadata.getDriveId().asDriveFile();

                driveResourceClient
                        .openFile(driveFile, DriveFile.MODE_READ_ONLY)
                        .addOnFailureListener(onFailureListener)
                        .addOnSuccessListener(new OnSuccessListener<DriveContents>() {
                            @Override
                            public void onSuccess(DriveContents driveContents) {
                                if (completed != null) {
                                    completed.completed(driveContents.getInputStream(), null);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Writes a zip of the database files plus a "preferences" entry to outputStream and closes it.
     * I/O errors are thrown to the caller.
     */
    public static void createBackupFile(Context context, OutputStream outputStream) throws IOException {
        try {
            ZipOutputStream outputZipStream = new ZipOutputStream(new BufferedOutputStream(outputStream));
            BufferedInputStream inputFileStream = null;

            try {
                File dbFile = context.getDatabasePath("leader.sqlite");
                File dbDir = new File(dbFile.getParent());

                // The database connection is closed before its files are read, so the copy is not
                // taken while the helper is writing.
                DbHelper.getInstance(context).close();

                // Only plain files whose names start with the database name are copied, which
                // takes "leader.sqlite" and companions such as "leader.sqlite-journal".
                for (File file : dbDir.listFiles()) {
                    if (file.isDirectory())
                        continue;

                    if (file.getName().startsWith(dbFile.getName())) {
                        byte dataTransientBuffer[] = new byte[BUFFER_SIZE];
                        inputFileStream = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
                        // Entries are named by file name only, with no directory, matching how
                        // restoreBackupFile rebuilds paths under the database directory.
                        ZipEntry zipEntry = new ZipEntry(file.getName());

                        outputZipStream.putNextEntry(zipEntry);

                        int count;
                        while ((count = inputFileStream.read(dataTransientBuffer, 0, BUFFER_SIZE)) != -1) {
                            outputZipStream.write(dataTransientBuffer, 0, count);
                        }
                        // Each input is closed once its entry is copied; the finally block closes
                        // only the last one again if the loop threw.
                        inputFileStream.close();
                    }
                }
                
                // Written after the database entries; restoreBackupFile matches this entry name
                // exactly.
                outputZipStream.putNextEntry(new ZipEntry("preferences"));
                
                // Not closed directly, since that would close the zip stream before the finally
                // block finishes the archive.
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputZipStream);
                // The map from getAll() holds the keys with their String, Integer, Long, Float,
                // Boolean or string-set values, all covered by PREFERENCES_CLASSES on restore.
                objectOutputStream.writeObject(Prefs.getSharedPreferences(context).getAll());
                objectOutputStream.flush();
                
                outputZipStream.flush();
            } catch (FileNotFoundException e) {
                throw e;
            } finally {
                // Closing the zip writes its central directory and also closes the caller's
                // outputStream.
                outputZipStream.close();

                if (inputFileStream != null)
                    inputFileStream.close();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Replaces the database files and preferences with those in the archive and then relaunches
     * the app. Read errors are logged through Analytics and then thrown.
     */
    public static void restoreBackupFile(Context context, InputStream inputStream) throws IOException {
        // The database connection is closed before its files are deleted and overwritten.
        DbHelper.getInstance(context).close();

        ZipInputStream inputZipStream = new ZipInputStream(new BufferedInputStream(inputStream));

        try {
            File dbFile = context.getDatabasePath("leader.sqlite");
            File dbDir = new File(dbFile.getParent());

            // Every existing file with the database-name prefix is deleted first, so a leftover
            // journal or WAL file from the current database cannot be paired with the restored
            // one.
            for (File file : dbDir.listFiles()) {
                if (file.isDirectory())
                    continue;

                if (file.getName().startsWith(dbFile.getName())) {
                    file.delete();
                }
            }
            
            byte dataTransientBuffer[] = new byte[BUFFER_SIZE];
            ZipEntry zipEntry;
            while ((zipEntry = inputZipStream.getNextEntry()) != null) {
                // Paths are rebuilt under the database directory; the canonical check skips a name
                // such as "../x", which would resolve outside it.
                File restoreFile = new File(dbDir, zipEntry.getName());
                //  Ensure that malicious links in zip file won't damage outside of DB directory
                if (!restoreFile.getCanonicalPath().startsWith(dbDir.getCanonicalPath()))
                    continue;
                
                if (zipEntry.isDirectory())
                    continue;

                // Same prefix rule as in createBackupFile; entries with any other name except
                // "preferences" are ignored.
                if (zipEntry.getName().startsWith(dbFile.getName())) {
                    FileOutputStream fileOutputStream = new FileOutputStream(restoreFile);
                    
                    try {
                        int count;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so the loop copies exactly one entry.
                        while ((count = inputZipStream.read(dataTransientBuffer)) != -1) {
                            fileOutputStream.write(dataTransientBuffer, 0, count);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                }
                else if (zipEntry.getName().equals("preferences")) {
                    // resolveClass is overridden so that only whitelisted classes can be loaded
                    // while the preferences map is read.
                    ObjectInputStream objectInputStream = new ObjectInputStream(inputZipStream) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            if (!PREFERENCES_CLASSES.contains(desc.getName()))
                                throw new InvalidClassException(desc.getName(), "Unexpected class in preferences");
                            return super.resolveClass(desc);
                        }
                    };
                    
                    try {
                        SharedPreferences.Editor editor = Prefs.getSharedPreferences(context).edit();

                        // The clear is applied at once, so the preferences stay empty if reading
                        // the map below fails.
                        editor.clear().apply();

                        // A class outside PREFERENCES_CLASSES makes readObject throw
                        // InvalidClassException, an IOException that the outer catch logs and
                        // rethrows.
                        Map<String, Object> entries = (Map<String, Object>)objectInputStream.readObject();

                        // Values of a type not matched below are dropped; a Set is assumed to hold
                        // only strings, as putStringSet requires.
                        for (String key : entries.keySet()) {
                            Object value = entries.get(key);

                            if (value instanceof String) {
                                editor.putString(key, (String) value);
                            }
                            else if (value instanceof Long) {
                                editor.putLong(key, (Long) value);
                            }
                            else if (value instanceof Integer) {
                                editor.putInt(key, (Integer) value);
                            }
                            else if (value instanceof Float) {
                                editor.putFloat(key, (Float) value);
                            }
                            else if (value instanceof Boolean) {
                                editor.putBoolean(key, (Boolean) value);
                            }
                            else if(value instanceof Set) {
                                editor.putStringSet(key, (Set<String>) value);
                            }
                        }

                        editor.apply();
                    } catch (ClassNotFoundException e) {
                        Analytics.logException(context, e);
                    }
                }
            }
        } catch (IOException e) {
            // Logged and rethrown; the finally block still runs, so the app relaunches even after
            // a failed restore.
            Analytics.logException(context, e);
            throw e;
        } finally {
            try {
                // A failure to close is only logged, so it cannot hide an exception already thrown
                // from the try block.
                inputZipStream.close();
            } catch (IOException e) {
                Analytics.logException(context, e);
            }
            
            // The finally block runs after success and failure alike, so every step from here on
            // also follows a failed restore.
            Prefs.getSharedPreferences(context).edit().remove("requestAppPermissionsCount").apply();

            // Analytics is pointed again at the current Firebase user after the preferences were
            // replaced.
            Analytics.setUser(context, FirebaseAuth.getInstance().getCurrentUser());

            BackupWorker.schedule(context, true);

            // Existing reminders are removed and then scheduled again from the restored data.
            NotificationsManager.removeAllReminders(context);
            NotificationsManager.rescheduleAllReminders(context);
            
            Intent intent = Utils.getAppLaunchIntent(context);
            // Clearing the task drops existing activities, so the app starts fresh on the restored
            // files.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
