/*
 * Stand-in for com.google.firebase.storage.StorageException (firebase-storage is not served).
 * The error of a failed stand-in storage operation; the codes are the library's.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {

    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    static final int ERROR_UNKNOWN = -13000;

    private final int mErrorCode;

    private StorageException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    /** Any other failure; the message is never empty, as FirebaseException requires. */
    static StorageException unknown(Exception cause) {
        final String message = cause.getMessage();
        return new StorageException(ERROR_UNKNOWN, message == null || message.isEmpty()
                ? "An unknown error occurred" : message, cause);
    }

    static StorageException notFound() {
        return new StorageException(ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.", null);
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
