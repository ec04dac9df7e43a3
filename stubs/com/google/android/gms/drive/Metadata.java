/*
 * Stand-in for com.google.android.gms.drive.Metadata (play-services-drive is not served).
 * Metadata of a file of the stand-in's local app folder.
 */
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {

    private final File mFile;

    Metadata(File file) {
        mFile = file;
    }

    public DriveId getDriveId() {
        return new DriveId(mFile);
    }
}
