/*
 * Stand-in for com.google.android.gms.drive.DriveId (play-services-drive is not served).
 * Names a file of the stand-in's local app folder.
 */
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    private final File mFile;

    DriveId(File file) {
        mFile = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(mFile);
    }

    public DriveResource asDriveResource() {
        return new DriveResource(mFile);
    }
}
