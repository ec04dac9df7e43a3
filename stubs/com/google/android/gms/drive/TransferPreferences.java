/*
 * Stand-in for com.google.android.gms.drive.TransferPreferences (play-services-drive is not served).
 * Nothing is transferred by the stand-in, so the preferences carry no settings.
 */
package com.google.android.gms.drive;

public interface TransferPreferences {
}
