/*
 * Stand-in for com.google.android.gms.drive.DriveClient (play-services-drive is not served).
 * The local app folder is always in sync; the upload preferences are kept while the app runs.
 */
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {

    private static TransferPreferences sUploadPreferences = new TransferPreferences() {
    };

    DriveClient() {
    }

    public Task<Void> requestSync() {
        return Tasks.forResult(null);
    }

    public Task<TransferPreferences> getUploadPreferences() {
        return Tasks.forResult(sUploadPreferences);
    }

    public Task<Void> setUploadPreferences(TransferPreferences transferPreferences) {
        sUploadPreferences = transferPreferences;
        return Tasks.forResult(null);
    }
}
