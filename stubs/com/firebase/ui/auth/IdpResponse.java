/*
 * Stand-in for com.firebase.ui.auth.IdpResponse (FirebaseUI auth cannot be used: it needs
 * firebase-auth). SignInActivity puts it in its result intent when the user signs in.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

public class IdpResponse implements Serializable {

    static final String EXTRA = "extra_idp_response";

    private final FirebaseUiException mError;

    IdpResponse(FirebaseUiException error) {
        mError = error;
    }

    /** Null when the user cancelled the sign-in screen. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        return (IdpResponse) resultIntent.getSerializableExtra(EXTRA);
    }

    public FirebaseUiException getError() {
        return mError;
    }
}
