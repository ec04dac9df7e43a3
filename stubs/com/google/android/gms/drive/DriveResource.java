/*
 * Stand-in for com.google.android.gms.drive.DriveResource (play-services-drive is not served).
 * A file or folder in the stand-in's local app folder.
 */
package com.google.android.gms.drive;

import java.io.File;

public class DriveResource {

    final File mFile;

    DriveResource(File file) {
        mFile = file;
    }
}
