/*
 * Wraps Google Sign-In for this app: it builds a sign-in client and turns sign-out and silent
 * sign-in tasks into plain callbacks. Each operation builds a fresh client with the same options.
 * It calls back at once when the task has already succeeded, and otherwise attaches success and
 * failure listeners. Each callback may be null.
 */
package com.tormetia.leader.utils;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GoogleManager {

    /**
     * The client asks for email, profile and the Drive file and app-folder scopes; the same
     * options are used for interactive sign-in, sign-out and silent sign-in.
     */
    public static GoogleSignInClient buildGoogleSignInClient(Context context) {
        GoogleSignInOptions googleSignInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestProfile()
                        .requestScopes(Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER)
                        .build();
        return GoogleSignIn.getClient(context, googleSignInOptions);
    }

    public static void googleSignOut(Context context, final OnGoogleSignOutCompleted googleSignOutCompleted) {
        GoogleSignInClient googleSignInClient = buildGoogleSignInClient(context);
        Task<Void> task = googleSignInClient.signOut();
        // A task that has already succeeded is reported right away, during this call; otherwise
        // the callback arrives later through the task listeners.
        if (task.isSuccessful()) {
            if (googleSignOutCompleted != null) {
                googleSignOutCompleted.signOutCompleted(null);
            }
        } else {
            // Exactly one of these two listeners runs once the task completes, passing either null
            // or the failure.
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (googleSignOutCompleted != null) {
                        googleSignOutCompleted.signOutCompleted(null);
                    }
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (googleSignOutCompleted != null) {
                        googleSignOutCompleted.signOutCompleted(e);
                    }
                }
            });
        }
    }

    public static void googleSilentSignIn(Context context, final OnGoogleSilentSignInCompleted googleSilentSignInCompleted) {
        GoogleSignInClient googleSignInClient = buildGoogleSignInClient(context);
        // Silent sign-in returns the last signed-in account without showing UI, when it can.
        Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
        if (task.isSuccessful()) {
            if (googleSilentSignInCompleted != null) {
                GoogleSignInAccount account = task.getResult();
                googleSilentSignInCompleted.silentSignInCompleted(account, null);
            }
        } else {
            task.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                @Override
                public void onSuccess(GoogleSignInAccount account) {
                    if (googleSilentSignInCompleted != null) {
                        googleSilentSignInCompleted.silentSignInCompleted(account, null);
                    }
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (e instanceof ApiException) {
                        // a required interactive sign-in is not reported as an error
                        int status = ((ApiException)e).getStatusCode();
                        // SIGN_IN_REQUIRED becomes (null, null), so the caller sees no account and
                        // no error and can start interactive sign-in instead.
                        if(status == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                            e = null;
                        }
                    }
                    if (googleSilentSignInCompleted != null) {
                        googleSilentSignInCompleted.silentSignInCompleted(null, e);
                    }
                }
            });
        }
    }

    /**
     * Reads the account from the result intent of an interactive sign-in, as a Task that succeeds
     * or fails with an ApiException.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent result) {
        return GoogleSignIn.getSignedInAccountFromIntent(result);
    }

    public interface OnGoogleSignOutCompleted {
        void signOutCompleted(Exception ex);
    }

    public interface OnGoogleSilentSignInCompleted {
        /**
         * On success, account is set and ex is null; if sign-in is needed, both are null; on any
         * other failure, account is null and ex is set.
         */
        void silentSignInCompleted(GoogleSignInAccount account, Exception ex);
    }
}
