/*
 * Stand-in for com.google.android.gms.drive.DriveFile (play-services-drive is not served).
 * A file in the stand-in's local app folder.
 */
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile extends DriveResource {

    public static final int MODE_READ_ONLY = 268435456;

    DriveFile(File file) {
        super(file);
    }
}
