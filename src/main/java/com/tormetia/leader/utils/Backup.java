/*
 * Backs up and restores the app's local state (the SQLite database files and the shared
 * preferences) to a single object per signed-in user in Firebase Storage. backup has
 * createBackupFile write a zip into the cache file "backup" and then uploads it. restore downloads
 * into that same cache file and passes it to restoreBackupFile, which replaces the database files
 * and preferences and then relaunches the app. The network methods block and return the error when
 * no callback is given; with a callback they return null at once and report through it later.
 * factoryReset deletes the same database files and clears preferences, then signs out and
 * relaunches.
 */
package com.tormetia.leader.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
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
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class Backup {

    /**
     * Chunk size for the byte copy loops in both createBackupFile and restoreBackupFile.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Exact class names the preferences deserializer may load: the map and set types plus the
     * preference value types. java.lang.Number is listed because serialized Long, Integer and
     * Float objects also carry the descriptor of their serializable superclass Number.
     */
    private static final Set<String> PREFERENCE_CLASSES = new HashSet<>(Arrays.asList(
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
     * resolveClass runs for every class descriptor before the class is loaded, so any name outside
     * PREFERENCE_CLASSES stops readObject with an InvalidClassException, which is an IOException.
     * The match is by exact name, so a TreeMap, for example, is rejected even though it is a Map.
     */
    private static ObjectInputStream createPreferencesInputStream(@NonNull InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!PREFERENCE_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in preferences");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Resolves to users/<uid>/backup, a single object per user that each upload replaces.
     */
    private static StorageReference getStorageReference(@NonNull FirebaseUser user) {
        return FirebaseStorage.getInstance().getReference().child("users")
                .child(user.getUid()).child("backup");
    }

    /**
     * Google is the only sign-in provider offered.
     */
    public static List<AuthUI.IdpConfig> providers() {
        return Arrays.asList(new AuthUI.IdpConfig.GoogleBuilder().build());
    }

    /**
     * With anonymous auto-upgrade enabled, FirebaseUI links an anonymous user to the account they
     * sign in with rather than replacing that user.
     */
    public static Intent getSignInIntent(@NonNull Context context) {
        return AuthUI.getInstance().createSignInIntentBuilder()
                .setAvailableProviders(providers())
                .setTosAndPrivacyPolicyUrls(Prefs.getTermsOfUseLink(), Prefs.getPrivacyPolicyLink())
                .enableAnonymousUsersAutoUpgrade()
                .build();
    }

    /**
     * Without a callback, the method blocks on Tasks.await and returns the metadata, or null on
     * any failure, including a missing backup object. Tasks.await must not be called on the main
     * thread. With a callback, it returns null at once and the listeners report the result.
     */
    @Nullable
    public static StorageMetadata getBackupMetadata(@NonNull Context context, @NonNull FirebaseUser user, @Nullable OnBackupMetadataResult completed) {
        final Task<StorageMetadata> task = getStorageReference(user).getMetadata();
        if(completed == null) {
            try {
                // Tasks.await throws when the task fails. The throw is only logged, and the task's
                // own state below decides the result.
                Tasks.await(task);
            } catch (Exception e) {
                Analytics.logException(context, e);
            }
            if(task.getException() != null) {
                Analytics.logException(context, task.getException());
            }
            if(task.isSuccessful()) {
                return task.getResult();
            } else {
                return null;
            }
        } else {
            task.addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    completed.backupMetadataResult(storageMetadata, null);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Analytics.logException(context, e);
                    completed.backupMetadataResult(null, e);
                }
            });
            return null;
        }
    }

    @Nullable
    public static Exception restore(@NonNull final Context context, @NonNull FirebaseUser user, @Nullable final OnCompleted completed) {
        final File backupFile;
        try {

            // A child path of "" resolves to the cache directory itself, and mkdirs makes sure it
            // exists.
            File dir = new File(context.getCacheDir().getAbsolutePath(), "");
            dir.mkdirs();

            backupFile = new File(dir, "backup");
            // createNewFile just returns false if a file is already there; the download overwrites
            // it either way.
            backupFile.createNewFile();

        } catch (IOException e) {
            Analytics.logException(context, e);
            if(completed != null) {
                completed.completed(e);
                return null;
            } else {
                return e;
            }
        }

        // Downloads the stored backup object into the local cache file.
        final FileDownloadTask task = getStorageReference(user).getFile(backupFile);
        if (completed == null) {
            try {
                Tasks.await(task);
            } catch (Exception e) {
                Analytics.logException(context, e);
            }
            // A failed download is returned as the result, and nothing is restored.
            if(task.getException() != null) {
                Analytics.logException(context, task.getException());
                return task.getException();
            } else {
                try {
                    final FileInputStream fis = new FileInputStream(backupFile);
                    // An IOException here comes from opening, reading or closing the downloaded
                    // file.
                    restoreBackupFile(context, fis);
                    fis.close();
                } catch (IOException e) {
                    Analytics.logException(context, e);
                    return e;
                } finally {
                    // The cache copy is deleted whether the restore succeeded or threw.
                    backupFile.delete();
                }
                return null;
            }
        } else {
            // Task listeners registered without an executor run on the main thread, so in this
            // mode restoreBackupFile, including its app relaunch, runs there.
            task.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    try {
                        final FileInputStream fis = new FileInputStream(backupFile);
                        restoreBackupFile(context, fis);
                        fis.close();
                    } catch (IOException e) {
                        Analytics.logException(context, e);
                        completed.completed(e);
                        return;
                    } finally {
                        backupFile.delete();
                    }
                    completed.completed(null);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Analytics.logException(context, e);
                    completed.completed(e);
                }
            });
        }
        // Reached by both asynchronous paths, which report their outcome only through completed.
        return null;
    }

    @Nullable
    public static Exception backup(@NonNull final Context context, @NonNull FirebaseUser user, @Nullable final OnCompleted completed) {
        final File dir = new File(context.getCacheDir().getAbsolutePath(), "");
        dir.mkdirs();

        final File backupFile = new File(dir, "backup");
        try {
            backupFile.createNewFile();
            // FileOutputStream truncates any leftover file, so the archive always starts empty.
            final FileOutputStream fos = new FileOutputStream(backupFile);

            // Any IOException from writing the archive skips the upload and goes to the catch
            // below, which deletes the partial file.
            createBackupFile(context, fos);

            fos.flush();
            fos.close();

            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("application/zip")
                    .build();

            // The upload replaces whatever backup object the user already has.
            final UploadTask task = getStorageReference(user).putFile(Uri.fromFile(backupFile), metadata);
            if(completed == null) {
                try {
                    Tasks.await(task);
                } catch (Exception e) {
                    Analytics.logException(context, e);
                }
                // The local file is removed before returning; the result is null on success or the
                // upload's exception.
                backupFile.delete();
                if(task.getException() != null) {
                    Analytics.logException(context, task.getException());
                }
                return task.getException();
            } else {
                task.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {

                    }
                }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Both outcomes delete the local archive before notifying the caller.
                        backupFile.delete();
                        Analytics.logException(context, e);
                        completed.completed(e);
                    }
                })
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                backupFile.delete();
                                completed.completed(null);
                            }
                        });
            }
        } catch (IOException e) {
            Analytics.logException(context, e);
            // Removes a partially written archive so it is not left in the cache.
            backupFile.delete();
            if(completed != null) {
                completed.completed(e);
                return null;
            } else {
                return e;
            }
        }
        return null;
    }

    /**
     * The archive holds one entry per database file, then "preferences" as a Java-serialized map,
     * then "user" as JSON text. restoreBackupFile depends on these entry names. Errors are logged
     * and thrown, so callers do not upload a partial archive.
     */
    public static void createBackupFile(@NonNull Context context, @NonNull OutputStream outputStream) throws IOException {

        try {
            // Closing this zip stream in the finally block also closes the caller's outputStream.
            final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outputStream));
            BufferedInputStream origin = null;

            try {
                final File db = context.getDatabasePath("leader.sqlite");
                final File dbBaseDir = new File(db.getParent());
                // The database helper is closed before its files are read, so the copied files are
                // not being written at the same time.
                DbHelper.getInstance(context).close();

                // copy database file
                for (File file : dbBaseDir.listFiles()) {
                    // The prefix matches leader.sqlite and its SQLite siblings such as
                    // leader.sqlite-journal, leader.sqlite-wal or leader.sqlite-shm. Each one
                    // becomes a zip entry with the same file name.
                    if(!file.isDirectory() && file.getName().startsWith(db.getName())) {
                        final byte buf[] = new byte[BUFFER_SIZE];
                        FileInputStream fis = new FileInputStream(file);
                        // origin keeps the most recently opened stream so the finally block can
                        // close it if a copy throws partway through.
                        origin = new BufferedInputStream(fis, BUFFER_SIZE);
                        final ZipEntry entry = new ZipEntry(file.getName());
                        out.putNextEntry(entry);
                        int count;

                        while ((count = origin.read(buf, 0, BUFFER_SIZE)) != -1) {
                            out.write(buf, 0, count);
                        }
                        origin.close();
                    }
                }

                // save preferences
                final ZipEntry preferences = new ZipEntry("preferences");
                out.putNextEntry(preferences);
                // The object stream is flushed but not closed, because closing it would close the
                // zip stream before the "user" entry is written.
                final ObjectOutputStream objects = new ObjectOutputStream(out);
                // getAll yields String, Integer, Long, Float, Boolean and string-set values.
                // restoreBackupFile accepts only the classes in PREFERENCE_CLASSES when it reads
                // this map back.
                objects.writeObject(Prefs.getSharedPreferences(context).getAll());
                objects.flush();

                // save user info
                final ZipEntry userEntry = new ZipEntry("user");
                out.putNextEntry(userEntry);
                // Without this flush, the writer's buffered characters would not reach the zip
                // entry before out is closed. The writer is left open for the same reason as the
                // object stream.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
                outputStreamWriter.write((new JSONObject(Prefs.createUserInfoMap(context))).toString());
                outputStreamWriter.flush();

                out.flush();

            } catch (FileNotFoundException e) {
                Analytics.logException(context, e);
                throw e;
            } finally {
                out.close();
                if(origin != null) {
                    origin.close();
                }
            }
        } catch (IOException e) {
            Analytics.logException(context, e);
            throw e;
        }
    }

    /**
     * Order matters: the database is closed and every file named after it is deleted before
     * extraction, so old journal or WAL files cannot be paired with the restored database. The
     * finally block always resets the counters, reschedules work and relaunches the app, even when
     * reading fails partway; the read error is then thrown.
     */
    public static void restoreBackupFile(@NonNull Context context, @NonNull InputStream inputStream) throws IOException {

        // The database is closed before its files are deleted and rewritten below.
        DbHelper.getInstance(context).close();
        final ZipInputStream in = new ZipInputStream(new BufferedInputStream(inputStream));

        try {
            final File db = context.getDatabasePath("leader.sqlite");
            final File dbBaseDir = new File(db.getParent());

            // delete current db and files
            for (File file : dbBaseDir.listFiles()) {
                // Uses the same prefix rule as createBackupFile, so every file that a backup could
                // contain is removed first.
                if(!file.isDirectory() && file.getName().startsWith(db.getName())) {
                    file.delete();
                }
            }

            final byte[] bytes = new byte[BUFFER_SIZE];
            ZipEntry entry;
            // Only entries whose names start with the database name, plus "preferences", are acted
            // on. The "user" entry and any other names are read past and ignored.
            while( (entry = in.getNextEntry()) != null) {

                // skip entries that would land outside the database directory
                final File file = new File(dbBaseDir, entry.getName());
                // For example, an entry named "../other" resolves to a path beside the database
                // directory, fails this prefix check and is skipped.
                if(!file.getCanonicalPath().startsWith(dbBaseDir.getCanonicalPath())) {
                    continue;
                }
                if(entry.isDirectory()) {
                    continue;
                }

                // An entry such as "leader.sqlite-wal" is written back to the database directory
                // under that name. ZipInputStream.read returns -1 at the end of the current entry,
                // so the loop copies just that entry.
                if(entry.getName().startsWith(db.getName())) {
                    final FileOutputStream out = new FileOutputStream(file);
                    try {
                        int read = 0;
                        while ((read = in.read(bytes)) != -1) {
                            out.write(bytes, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                } else if(entry.getName().equals("preferences")) {

                    try {
                        // The object stream reads straight from the zip stream and is not closed,
                        // so the zip stream stays open for later entries.
                        ObjectInputStream objInput = createPreferencesInputStream(in);
                        final SharedPreferences prefs = Prefs.getSharedPreferences(context);
                        final SharedPreferences.Editor editor = prefs.edit();
                        // The clear is applied before the map is read, so if readObject then
                        // throws, the preferences stay empty.
                        editor.clear().apply();

                        Object value;
                        Map<String, ?> map = (Map<String, ?>) objInput.readObject();
                        for(String key : map.keySet()) {

                            value = map.get(key);

                            // Each value is dispatched on its runtime type to the matching typed
                            // putter. A Set is stored as a string set, and values of any other
                            // type are dropped.
                            if(value instanceof String) {
                                editor.putString(key, (String) value);
                            } else if(value instanceof Long) {
                                editor.putLong(key, (Long) value);
                            } else if(value instanceof Integer) {
                                editor.putInt(key, (Integer) value);
                            } else if(value instanceof Float) {
                                editor.putFloat(key, (Float) value);
                            } else if(value instanceof Boolean) {
                                editor.putBoolean(key, (Boolean) value);
                            } else if(value instanceof Set) {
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
            Analytics.logException(context, e);
            throw e;
        } finally {
            try {
                // A failure while closing is only logged, so the steps below still run.
                in.close();
            } catch (IOException e) {
                Analytics.logException(context, e);
            }

            // Reset the permission request counters
            Prefs.getSharedPreferences(context).edit().remove("requestAppPermissionsCount").apply();
            Prefs.getSharedPreferences(context).edit().remove("requestHasMissingPermissions").apply();
            Prefs.getSharedPreferences(context).edit().remove("requestDrawOverlayCount").apply();
            Prefs.getSharedPreferences(context).edit().remove("requestDefaultPhoneCount").apply();
            Prefs.getSharedPreferences(context).edit().remove("requestIgnoreBatteryPromptOnLaunchCount").apply();

            // Analytics is tied to whoever is signed in now, which may be null. Reminders are
            // cleared and then rebuilt from the restored data, and passing true to
            // BackupWorker.schedule keeps backup work scheduled.
            Analytics.setUser(context, FirebaseAuth.getInstance().getCurrentUser());
            BackupWorker.schedule(context, true);
            NotificationsManager.removeAllReminders(context);
            NotificationsManager.rescheduleAllReminders(context);
            final Intent intent = Utils.getAppLaunchIntent(context);
            // CLEAR_TASK and CLEAR_TOP restart the UI from the launch activity, so no screen keeps
            // state from before the restore.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same prefix rule as restoreBackupFile to delete the database files, and clears
     * every preference. It passes false to BackupWorker.schedule and removes reminders without
     * rescheduling them. The relaunch waits for sign-out and happens whether sign-out succeeded or
     * failed, because onComplete fires in both cases.
     */
    public static void factoryReset(@NonNull final Context context) {

        DbHelper.getInstance(context).close();
        final File db = context.getDatabasePath("leader.sqlite");
        final File dbBaseDir = new File(db.getParent());
        for (File file : dbBaseDir.listFiles()) {
            if(!file.isDirectory() && file.getName().startsWith(db.getName())) {
                file.delete();
            }
        }

        // Clear preferences
        Prefs.getSharedPreferences(context).edit().clear().apply();

        // Set user to null
        Analytics.setUser(context, null);
        BackupWorker.schedule(context, false);
        NotificationsManager.removeAllReminders(context);

        AuthUI.getInstance().signOut(context).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                final Intent intent = Utils.getAppLaunchIntent(context);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * On success, the metadata is passed with a null exception; on failure, null metadata is
     * passed with the exception.
     */
    public interface OnBackupMetadataResult {
        void backupMetadataResult(@Nullable StorageMetadata metadata, @Nullable Exception exception);
    }

    public interface OnCompleted {
        /**
         * The exception is null on success, otherwise it is the first error hit during the
         * transfer or the archive step.
         */
        void completed(@Nullable Exception exception);
    }
}
