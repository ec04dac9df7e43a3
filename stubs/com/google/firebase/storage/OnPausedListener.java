/*
 * Stand-in for com.google.firebase.storage.OnPausedListener (firebase-storage is not served).
 */
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}
