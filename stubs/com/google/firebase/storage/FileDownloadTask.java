/*
 * Stand-in for com.google.firebase.storage.FileDownloadTask (firebase-storage is not served).
 * Copies the object of a reference out of the stand-in's folder into a file; fails with
 * ERROR_OBJECT_NOT_FOUND when there is none.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    private final StorageReference mReference;
    private final File mDestinationFile;

    FileDownloadTask(StorageReference reference, File destinationFile) {
        mReference = reference;
        mDestinationFile = destinationFile;
    }

    @Override
    void run() throws IOException, StorageException {
        final File object = mReference.getObjectFile();
        if (!object.isFile()) {
            throw StorageException.notFound();
        }
        final InputStream in = new FileInputStream(object);
        try {
            final OutputStream out = new FileOutputStream(mDestinationFile);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot();
    }

    public class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
