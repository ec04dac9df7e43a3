/*
 * Stand-in for com.google.firebase.auth.AuthResult (firebase-auth is not served).
 * The result of a stand-in sign-in; callers only look at whether the task succeeded.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
