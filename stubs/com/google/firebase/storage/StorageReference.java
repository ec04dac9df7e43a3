/*
 * Stand-in for com.google.firebase.storage.StorageReference (firebase-storage is not served).
 * A reference is a path under the stand-in's folder; the object is the file at that path.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class StorageReference {

    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(mStorage, mPath.isEmpty() ? pathString : mPath + "/" + pathString);
    }

    /** Fails with ERROR_OBJECT_NOT_FOUND when nothing was put at this path. */
    public Task<StorageMetadata> getMetadata() {
        final File object = getObjectFile();
        if (!object.isFile()) {
            return Tasks.forException(StorageException.notFound());
        }
        final Properties properties = new Properties();
        final File metadataFile = getMetadataFile();
        if (metadataFile.isFile()) {
            try {
                final InputStream in = new FileInputStream(metadataFile);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return Tasks.forException(StorageException.unknown(e));
            }
        }
        final long creationTimeMillis = Long.parseLong(properties.getProperty(StorageMetadata.CREATION_TIME,
                String.valueOf(object.lastModified())));
        return Tasks.forResult(new StorageMetadata(properties.getProperty(StorageMetadata.CONTENT_TYPE),
                object.length(), creationTimeMillis));
    }

    /** Copies the object into destinationFile. */
    public FileDownloadTask getFile(File destinationFile) {
        final FileDownloadTask task = new FileDownloadTask(this, destinationFile);
        task.start();
        return task;
    }

    /** Copies the file at uri in as this object and records the content type and the time. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        final UploadTask task = new UploadTask(this, uri, metadata);
        task.start();
        return task;
    }

    FirebaseStorage getStorage() {
        return mStorage;
    }

    File getObjectFile() {
        return new File(mStorage.getRoot(), mPath);
    }

    File getMetadataFile() {
        return new File(mStorage.getMetadataRoot(), mPath);
    }
}
