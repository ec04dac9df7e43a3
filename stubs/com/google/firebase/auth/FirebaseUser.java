/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served).
 * The user kept on the device by the stand-in FirebaseAuth.
 */
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String mUid;
    private final boolean mAnonymous;
    private final String mDisplayName;
    private final String mEmail;

    FirebaseUser(String uid, boolean anonymous, String displayName, String email) {
        mUid = uid;
        mAnonymous = anonymous;
        mDisplayName = displayName;
        mEmail = email;
    }

    public String getUid() {
        return mUid;
    }

    public boolean isAnonymous() {
        return mAnonymous;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    /** The stand-in sign-in takes no photo, so there is none. */
    public Uri getPhotoUrl() {
        return null;
    }
}
