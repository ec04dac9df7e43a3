/*
 * Stand-in for com.google.android.gms.drive.DriveContents (play-services-drive is not served).
 * The contents of a file of the stand-in's local app folder, open for reading or for writing.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    final File mFile;
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;

    DriveContents(File file, InputStream inputStream, OutputStream outputStream) {
        mFile = file;
        mInputStream = inputStream;
        mOutputStream = outputStream;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }
}
