/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served).
 * A sign-in service, so a plain stand-in: the current user is kept on the device in
 * SharedPreferences of its own. Users are signed in anonymously here, or with a name and email by
 * the stand-in sign-in screen com.firebase.ui.auth.SignInActivity.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    private static final String PREFERENCES = "com.google.firebase.auth.stand-in";
    private static final String KEY_UID = "uid";
    private static final String KEY_ANONYMOUS = "anonymous";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";

    private static FirebaseApp sApp;
    private static FirebaseAuth sInstance;

    private final SharedPreferences mPreferences;
    private final List<AuthStateListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private FirebaseAuth(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** One instance per default FirebaseApp, as the library keeps it. */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sApp != app) {
            sApp = app;
            sInstance = new FirebaseAuth(app.getApplicationContext());
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        final String uid = mPreferences.getString(KEY_UID, null);
        if (uid == null) {
            return null;
        }
        return new FirebaseUser(uid, mPreferences.getBoolean(KEY_ANONYMOUS, false),
                mPreferences.getString(KEY_NAME, null), mPreferences.getString(KEY_EMAIL, null));
    }

    /** Called once with the current state on the main thread, then on every sign-in or sign-out. */
    public void addAuthStateListener(final AuthStateListener listener) {
        mListeners.add(listener);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    /** Keeps the anonymous user already signed in; otherwise makes a new one. */
    public Task<AuthResult> signInAnonymously() {
        final FirebaseUser user = getCurrentUser();
        if (user == null || !user.isAnonymous()) {
            mPreferences.edit().clear()
                    .putString(KEY_UID, UUID.randomUUID().toString())
                    .putBoolean(KEY_ANONYMOUS, true)
                    .commit();
            notifyListeners();
        }
        return Tasks.forResult(new AuthResult() {
        });
    }

    /**
     * The stand-in's sign-in with a name and email (com.firebase.ui.auth.SignInActivity). The uid
     * comes from the email, so the same email signs in as the same user again.
     */
    public Task<AuthResult> signIn(String name, String email) {
        final String uid = UUID.nameUUIDFromBytes(email.trim().toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.UTF_8)).toString();
        mPreferences.edit().clear()
                .putString(KEY_UID, uid)
                .putBoolean(KEY_ANONYMOUS, false)
                .putString(KEY_NAME, name)
                .putString(KEY_EMAIL, email.trim())
                .commit();
        notifyListeners();
        return Tasks.forResult(new AuthResult() {
        });
    }

    public void signOut() {
        mPreferences.edit().clear().commit();
        notifyListeners();
    }

    private void notifyListeners() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : mListeners) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }
}
