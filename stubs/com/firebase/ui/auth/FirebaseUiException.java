/*
 * Stand-in for com.firebase.ui.auth.FirebaseUiException (FirebaseUI auth cannot be used: it needs
 * firebase-auth). Carries one of the ErrorCodes.
 */
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {

    private final int mErrorCode;

    public FirebaseUiException(int code, String message) {
        super(message);
        mErrorCode = code;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
