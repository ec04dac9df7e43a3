/*
 * Stand-in for com.google.android.gms.drive.DriveFolder (play-services-drive is not served).
 * The stand-in's local app folder.
 */
package com.google.android.gms.drive;

import java.io.File;

public class DriveFolder extends DriveResource {

    DriveFolder(File file) {
        super(file);
    }
}
