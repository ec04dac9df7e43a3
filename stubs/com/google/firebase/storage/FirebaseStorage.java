/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage is not served).
 * Firebase Storage is a server; this keeps its objects as files in one folder of the app's own
 * storage (files/firebase_storage), by reference path.
 */
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FirebaseStorage {

    private static FirebaseApp sApp;
    private static FirebaseStorage sInstance;

    /** Uploads and downloads run here, one at a time, off the caller's thread. */
    static final Executor EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "FirebaseStorage stand-in");
            thread.setDaemon(true);
            return thread;
        }
    });

    final Context mContext;
    private long mMaxOperationRetryTimeMillis = 120000;
    private long mMaxUploadRetryTimeMillis = 600000;
    private long mMaxDownloadRetryTimeMillis = 600000;

    private FirebaseStorage(Context context) {
        mContext = context;
    }

    /** One instance per default FirebaseApp, as the library keeps it. */
    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sApp != app) {
            sApp = app;
            sInstance = new FirebaseStorage(app.getApplicationContext());
        }
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public void setMaxOperationRetryTimeMillis(long maxOperationRetryTimeMillis) {
        mMaxOperationRetryTimeMillis = maxOperationRetryTimeMillis;
    }

    public void setMaxUploadRetryTimeMillis(long maxUploadRetryTimeMillis) {
        mMaxUploadRetryTimeMillis = maxUploadRetryTimeMillis;
    }

    public void setMaxDownloadRetryTimeMillis(long maxDownloadRetryTimeMillis) {
        mMaxDownloadRetryTimeMillis = maxDownloadRetryTimeMillis;
    }

    /** The folder that holds the objects. */
    File getRoot() {
        return new File(mContext.getFilesDir(), "firebase_storage");
    }

    /** Content type and time of each object, kept under the same folder. */
    File getMetadataRoot() {
        return new File(getRoot(), ".metadata");
    }
}
