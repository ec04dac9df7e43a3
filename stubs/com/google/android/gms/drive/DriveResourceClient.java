/*
 * Stand-in for com.google.android.gms.drive.DriveResourceClient (play-services-drive is not served).
 * Works on the app folder kept as a local folder (files/drive_appfolder): each file is stored
 * under its title, so creating a file replaces one with the same title.
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every task comes back already complete, through Tasks.forResult or Tasks.forException, unlike
 * the library, whose calls reach Drive and complete later.
 */
public class DriveResourceClient {

    private final Context mContext;

    DriveResourceClient(Context context) {
        mContext = context;
    }

    public Task<DriveFolder> getAppFolder() {
        final File folder = new File(mContext.getFilesDir(), "drive_appfolder");
        folder.mkdirs();
        return Tasks.forResult(new DriveFolder(folder));
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        final List<Metadata> children = new ArrayList<>();
        final File[] files = folder.mFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && query.matches(file.getName())) {
                    children.add(new Metadata(file));
                }
            }
        }
        return Tasks.forResult(new MetadataBuffer(children));
    }

    public Task<Void> delete(DriveResource resource) {
        if (resource.mFile.exists() && !resource.mFile.delete()) {
            return Tasks.forException(new IOException("Cannot delete " + resource.mFile.getName()));
        }
        return Tasks.forResult(null);
    }

    /** New contents are written to a file in the cache until createFile stores them. */
    public Task<DriveContents> createContents() {
        try {
            final File file = File.createTempFile("drive", null, mContext.getCacheDir());
            return Tasks.forResult(new DriveContents(file, null, new FileOutputStream(file)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        final File file = new File(parent.mFile, changeSet.mTitle != null ? changeSet.mTitle : "Untitled");
        try {
            if (contents.getOutputStream() != null) {
                contents.getOutputStream().close();
            }
            if (!contents.mFile.renameTo(file)) {
                final InputStream in = new FileInputStream(contents.mFile);
                try {
                    final OutputStream out = new FileOutputStream(file);
                    try {
                        final byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                    contents.mFile.delete();
                }
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new DriveFile(file));
    }

    /** The contents are opened for reading. */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        // openMode is ignored in this stub: the contents always come back readable, with a null
        // output stream, whereas the library honours write modes.
        try {
            return Tasks.forResult(new DriveContents(file.mFile, new FileInputStream(file.mFile), null));
        } catch (FileNotFoundException e) {
            return Tasks.forException(e);
        }
    }
}
