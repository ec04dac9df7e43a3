/*
 * Stand-in for com.google.firebase.storage.UploadTask (firebase-storage is not served).
 * Copies a file into the stand-in's folder as the object of a reference and records the content
 * type and the time beside it. The previous object stays until the copy is complete.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    private final StorageReference mReference;
    private final Uri mUri;
    private final StorageMetadata mMetadata;

    UploadTask(StorageReference reference, Uri uri, StorageMetadata metadata) {
        mReference = reference;
        mUri = uri;
        mMetadata = metadata;
    }

    /**
     * Copies the Uri's content into a local file and writes a properties file beside it, unlike
     * Firebase's UploadTask, which sends the bytes to Cloud Storage.
     */
    @Override
    void run() throws IOException {
        final File object = mReference.getObjectFile();
        final File metadataFile = mReference.getMetadataFile();
        object.getParentFile().mkdirs();
        metadataFile.getParentFile().mkdirs();

        final File part = File.createTempFile("upload", null, mReference.getStorage().getRoot());
        InputStream in = null;
        try {
            in = mReference.getStorage().mContext.getContentResolver().openInputStream(mUri);
            if (in == null) {
                throw new FileNotFoundException(mUri.toString());
            }
            final OutputStream out = new FileOutputStream(part);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            if (!part.renameTo(object)) {
                throw new IOException("Cannot store " + object);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            part.delete();
        }

        final Properties properties = new Properties();
        if (mMetadata != null && mMetadata.mContentType != null) {
            properties.setProperty(StorageMetadata.CONTENT_TYPE, mMetadata.mContentType);
        }
        properties.setProperty(StorageMetadata.CREATION_TIME, String.valueOf(System.currentTimeMillis()));
        final OutputStream out = new FileOutputStream(metadataFile);
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot();
    }

    /**
     * Carries nothing in this stub, unlike Firebase's TaskSnapshot, which reports the bytes
     * transferred, the total bytes and the stored metadata.
     */
    public class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
