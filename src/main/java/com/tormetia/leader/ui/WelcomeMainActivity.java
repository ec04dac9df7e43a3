/*
 * Runs the first welcome screen: FirebaseUI sign-in, restoring the user's backup, or continuing
 * anonymously, then hands off to WelcomeQuestionsActivity. The button calls startSignIn, which
 * signs out and launches the sign-in intent. onActivityResult then restores a backup, starts fresh
 * when none exists, or shows a dialog that retries sign-in and, if the flow was cancelled, also
 * offers anonymous sign-in. All steps share one progress dialog field, opened and closed through
 * showProgress. The static finishWelcome lets a later screen end the whole flow.
 */
package com.tormetia.leader.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.StorageException;
import com.tormetia.leader.R;
import com.tormetia.leader.common.Prefs;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.service.BackupWorker;
import com.tormetia.leader.utils.Backup;
import com.tormetia.leader.utils.Utils;

public class WelcomeMainActivity extends BaseActivity
{
    /**
     * Marks the sign-in result so onActivityResult can ignore results from other requests.
     */
    private final static int REQUEST_CODE_LOGIN = 100;

    /**
     * The single progress dialog currently showing, or null; only showProgress sets or clears it.
     */
    private AlertDialog mProgressDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_main);

        ((TextView)findViewById(R.id.textView4)).setText(getString(R.string.welcome_slogan, getString(R.string.app_name)));

        TextView textView = findViewById(R.id.textViewDisclaimer);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The disclaimer string is a format with two placeholders, filled with the privacy policy
        // and terms links and rendered as HTML; LinkMovementMethod makes those links tappable.
        textView.setText(Utils.fromHtml(String.format(
                getString(R.string.disclaimer),
                Prefs.getPrivacyPolicyLink(),
                Prefs.getTermsOfUseLink())));

        FirebaseUser user;
        // An anonymous user is not skipped ahead and stays on this screen, where they can sign in
        // with a real account.
        if ((user = FirebaseAuth.getInstance().getCurrentUser()) != null && !user.isAnonymous())
            startWelcome(); // avoid showing the sign-in activity when user is already signed-in
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_LOGIN)
        {
            // Closes the "signing in" dialog that startSignIn opened, which stays up across the
            // whole external sign-in screen.
            showProgress(false, null);

            // Read before the result branch because, on failure, a null response is what tells a
            // cancelled flow apart from an error.
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == RESULT_OK)
            {
                showProgress(true, getString(R.string.starting));
                // The restore runs asynchronously, and the "starting" dialog stays up until
                // completed is called; on success the callback here only dismisses the dialog.
                Backup.restore(this, FirebaseAuth.getInstance().getCurrentUser(), new Backup.OnCompleted() {
                    @Override
                    public void completed(final Exception e)
                    {
                        if (e == null)
                        {
                            showProgress(false, null);
                        }
                        else
                        {
                            // A missing backup object means the account has nothing to restore, so
                            // it is treated as a new user rather than a failure.
                            if (e instanceof StorageException && ((StorageException)e).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND)
                            {
                                // No backup to restore: continue with a fresh start
                                Analytics.setUser(WelcomeMainActivity.this, FirebaseAuth.getInstance().getCurrentUser());
                                // Schedules the backup worker for the newly signed-in account
                                // before moving on to the questions.
                                BackupWorker.schedule(WelcomeMainActivity.this, true);

                                startWelcome();
                            }
                            else
                            {
                                // Any other restore error is logged, then the user is signed out,
                                // so a retry begins from a fresh sign-in instead of continuing
                                // with an unrestored account.
                                Analytics.logException(WelcomeMainActivity.this, e);

                                AuthUI.getInstance()
                                        .signOut(WelcomeMainActivity.this)
                                        .addOnCompleteListener(new OnCompleteListener<Void>()
                                        {
                                            public void onComplete(@NonNull Task<Void> task)
                                            {
                                                showProgress(false, null);
                                                // Built inside the sign-out callback so it appears
                                                // only after sign-out finishes; "try again" restarts
                                                // startSignIn, and cancel leaves the user on this
                                                // screen.
                                                new AlertDialog.Builder(WelcomeMainActivity.this)
                                                        .setTitle(R.string.backup_restore_failed)
                                                        .setMessage(e.getLocalizedMessage())
                                                        .setPositiveButton(R.string.backup_restore_try_again, new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                startSignIn();
                                                            }
                                                        })
                                                        .setNeutralButton(android.R.string.cancel, null)
                                                        .show();
                                            }
                                        });
                            }
                        }
                    }
                });
            }
            else
            {
                AlertDialog.Builder builder;
                String title, message;

                // Sign in failed. If response is null the user canceled the sign-in flow using the back button. Otherwise check response.getError().getErrorCode()
                if (response != null)
                {
                    // A non-null response on a failed result carries the error. Its code and
                    // message are shown, for example "Error <code>: <message>", and a no-network
                    // error also gets a blank line and an extra hint paragraph.
                    FirebaseUiException e = response.getError();
                    Analytics.logException(WelcomeMainActivity.this, e);
                    title = getString(R.string.signin_failed);
                    String messageWithError = "Error " + e.getErrorCode() + ": " + e.getLocalizedMessage();
                    if (e.getErrorCode() == ErrorCodes.NO_NETWORK)
                        messageWithError += "\n\n" + getString(R.string.signin_no_internet_message);
                    message = messageWithError;
                }
                else
                {
                    title = getString(R.string.get_the_most_of_app);
                    message = getString(R.string.skip_signin_message);
                }

                // Both failure cases share this dialog and its sign-in button, which restarts
                // startSignIn.
                builder = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                startSignIn();
                            }
                        });

                if (response == null)
                {
                    // Skipping is offered only when the user cancelled; a real sign-in error only
                    // allows retrying.
                    builder.setNeutralButton(R.string.skip_signin, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showProgress(true, getString(R.string.starting));
                            FirebaseAuth auth = FirebaseAuth.getInstance();
                            // Passing the activity ties the listener to its lifecycle, so the
                            // listener is removed if the activity stops before the task completes.
                            auth.signInAnonymously().addOnCompleteListener(WelcomeMainActivity.this, new OnCompleteListener<AuthResult>()
                            {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task)
                                {
                                    showProgress(false, null);
                                    if (task.isSuccessful())
                                    {
                                        // Analytics is pointed at the new anonymous account before
                                        // the questions start.
                                        Analytics.setUser(WelcomeMainActivity.this, FirebaseAuth.getInstance().getCurrentUser());
                                        startWelcome();
                                    }
                                    else
                                        new AlertDialog.Builder(WelcomeMainActivity.this)
                                                .setMessage(task.getException().getLocalizedMessage())
                                                .setPositiveButton(R.string.backup_restore_try_again, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        startSignIn();
                                                    }
                                                })
                                                .setNeutralButton(android.R.string.cancel, null)
                                                .show();
                                }
                            });
                        }
                    });
                }

                builder.show();
            }
        }
    }


    //region Operations

    // Signs out any current user before launching the sign-in flow
    private void startSignIn()
    {
        // This dialog is closed in onActivityResult when the sign-in result comes back.
        showProgress(true, getString(R.string.signing_in));
        AuthUI.getInstance()
                .signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    public void onComplete(@NonNull Task<Void> task)
                    {
                        // Launched only after sign-out completes, so the sign-in screen never
                        // opens while the previous user is still signed in.
                        startActivityForResult(Backup.getSignInIntent(WelcomeMainActivity.this), REQUEST_CODE_LOGIN);
                    }
                });
    }

    /**
     * This activity is not finished, so it stays in the back stack beneath the questions screen.
     */
    private void startWelcome()
    {
        showProgress(false, null);
        startActivity(new Intent(this, WelcomeQuestionsActivity.class));
    }

    //endregion


    public void onButtonClick(View view)
    {
        startSignIn();
    }

    /**
     * Static so the last welcome screen can end the flow with its own context. The completion flag
     * is written through managers.Prefs, while the links above come from the common Prefs import.
     */
    public static void finishWelcome(Context context)
    {
        // Mark the welcome flow as complete
        com.tormetia.leader.managers.Prefs.setWelcomeComplete(context, true);

        Intent intent = new Intent(context, MainActivity.class);
        // The extra tells MainActivity which navigation destination to open. CLEAR_TOP removes
        // activities above an existing MainActivity, and NEW_TASK is required when the context is
        // not an Activity.
        intent.putExtra("navigate", R.id.navigationCustomers);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * With set true, any open dialog is replaced by a new one showing msg. With set false, the
     * dialog is dismissed and the field cleared; the call does nothing when no dialog is open, so
     * repeated dismiss calls are ignored.
     */
    private void showProgress(boolean set, String msg)
    {
        if (set)
        {
            // Ensure no progress dialog is still showing
            if (mProgressDialog != null)
                showProgress(false, null);

            mProgressDialog = Utils.createProgressDialog(this, msg, null);
            mProgressDialog.show();
        }
        else
        {
            if (mProgressDialog == null)
                return;

            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Don't allow going back
    }
}
