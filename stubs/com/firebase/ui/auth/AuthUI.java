/*
 * Stand-in for com.firebase.ui.auth.AuthUI (FirebaseUI auth cannot be used: it needs firebase-auth).
 * The sign-in intent opens the stand-in screen SignInActivity; sign-out and silent sign-in work on
 * the stand-in FirebaseAuth.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** Succeeds only while a user who signed in with a name and email has not signed out. */
    public Task<AuthResult> silentSignIn(Context context, List<IdpConfig> desiredConfigs) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.isAnonymous()) {
            return Tasks.forException(new FirebaseUiException(ErrorCodes.UNKNOWN_ERROR, "No user to sign in silently"));
        }
        return Tasks.forResult(new AuthResult() {
        });
    }

    /** A provider; the stand-in screen signs in with a name and email whatever the provider. */
    public static final class IdpConfig {

        private IdpConfig() {
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    /**
     * Providers, terms and privacy links and the anonymous upgrade are taken as given; the stand-in
     * screen asks for a name and email in every case.
     */
    public final class SignInIntentBuilder {

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        public SignInIntentBuilder enableAnonymousUsersAutoUpgrade() {
            return this;
        }

        public Intent build() {
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), SignInActivity.class);
        }
    }
}
