/*
 * Lets the user sign in with FirebaseUI, back up and restore the app's data in cloud storage, and
 * choose the network and the on/off state of automatic backup. onStart reads the current Firebase
 * user and calls updateView. updateView fills the labels, shows either the sign-in row or the
 * backup settings, and can fetch the stored backup's metadata. Sign-in, backup, restore and
 * metadata loading each raise the progress counter through showProgress, and the click handlers
 * return early while it is above zero. After a sign-in result, updateView's firstLogin path offers
 * to restore a backup it finds, or else turns automatic backup on.
 */
package com.tormetia.leader.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.tormetia.leader.R;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.service.BackupWorker;
import com.tormetia.leader.utils.Backup;
import com.tormetia.leader.utils.MessageDialog;
import com.tormetia.leader.utils.Utils;

public class SettingsBackupFragment extends Fragment {
    /**
     * Boolean intent extra. When it is true on the host activity's intent, the account flow starts
     * as soon as the view is first created.
     */
    public static final String OPEN_ACCOUNT = "openAccount";

    /**
     * Identifies the FirebaseUI sign-in result in onActivityResult; no other request code is
     * handled.
     */
    private static final int REQUEST_CODE_LOGIN = 100;

    /**
     * Read again in onStart, after a sign-in result, and in onViewCreated for the OPEN_ACCOUNT
     * case. A null or anonymous user counts as signed out: backup settings are hidden and the
     * backup and restore clicks do nothing.
     */
    private FirebaseUser mUser;
    /**
     * Number of showProgress(true) calls not yet matched by showProgress(false). While it is above
     * zero, every click handler returns at once and the backup button is disabled.
     */
    private int mShow = 0;
    /**
     * A single dialog shared by all overlapping operations. It is created when the counter first
     * rises and dismissed only when the counter is back at zero.
     */
    private AlertDialog mProgressDialog;
    /**
     * True from showSignIn until the sign-in result. A fragment made anew meanwhile (the host
     * activity recreated) did not show that progress, so it has none to hide.
     */
    private boolean mSigningIn = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_backup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonBackup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackupClick();
            }
        });
        view.findViewById(R.id.buttonRestore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestoreClick();
            }
        });
        view.findViewById(R.id.layoutAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccountClick();
            }
        });
        view.findViewById(R.id.layoutBackupVia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackupViaClick();
            }
        });
        view.findViewById(R.id.layoutAutoBackup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAutoBackupClick();
            }
        });

        // Only on the first creation: a view made anew (a rotation) does not start the flow again
        if (savedInstanceState == null && getActivity().getIntent().getBooleanExtra(OPEN_ACCOUNT, false)) {
            // onStart has not read the user yet; a signed-in user is asked before the account changes
            mUser = FirebaseAuth.getInstance().getCurrentUser();
            onAccountClick();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start because the sign-in state may have changed while the fragment
        // was stopped; passing loadMetadata=true fetches the backup metadata on every start.
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        updateView(false, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_LOGIN) {
            // Read before the result code is checked, because the failure branch needs its error.
            IdpResponse response = IdpResponse.fromResultIntent(data);
            mUser = FirebaseAuth.getInstance().getCurrentUser();

            if (resultCode == Activity.RESULT_OK) {
                Analytics.setUser(getActivity(), FirebaseAuth.getInstance().getCurrentUser());
                // Automatic backup is set off here. The firstLogin path of updateView turns it on
                // when no backup exists or when the user ignores the one that is found.
                BackupWorker.schedule(getActivity(), false);
                Analytics.logEvent(getActivity(), "Settings Backup Sign In Success");
            } else if (response != null) {
                showIfError(getActivity(), response.getError());
                Analytics.logEvent(getActivity(), "Settings Backup Sign In Failure",
                        Analytics.eventParams("Reason", response.getError().getMessage()));
            }
            // firstLogin is passed whatever the result was. It only has an effect when mUser is a
            // signed-in, non-anonymous user, since metadata is loaded only then.
            updateView(true, true);
            // Releases only the progress this instance raised. Otherwise a recreated fragment
            // would drop mShow to -1, and the next raise would leave it at 0 with no dialog.
            // Example: sign-in raised the counter to 1 and the metadata load in updateView took it
            // to 2; this call brings it to 1, so the dialog stays up until the metadata arrives.
            if (mSigningIn) {
                mSigningIn = false;
                showProgress(false, null);
            }
        }
    }

    /**
     * Progress is raised before the sign-in activity starts, so the dialog covers the wait;
     * mSigningIn tells onActivityResult to release it.
     */
    private void showSignIn() {
        showProgress(true, null);
        mSigningIn = true;
        Analytics.logEvent(getActivity(), "Settings Backup Sign In Start");
        startActivityForResult(Backup.getSignInIntent(getActivity()), REQUEST_CODE_LOGIN);
    }

    /**
     * Resets the account and network labels to "--", then shows either the sign-in row or the
     * settings. loadMetadata=false keeps the size and last-backup labels as they are and skips the
     * storage request; preference changes use this. firstLogin only changes what the metadata
     * callback does.
     */
    private void updateView(final boolean firstLogin, final boolean loadMetadata) {
        final TextView textViewTotalSize = getView().findViewById(R.id.textViewTotalSize);
        final TextView textViewLastBackup = getView().findViewById(R.id.textViewLastBackup);
        final TextView textViewAccount = getView().findViewById(R.id.textViewAccount);
        final TextView textViewAutoBackup = getView().findViewById(R.id.textViewAutoBackup);
        final TextView textViewBackupVia = getView().findViewById(R.id.textViewBackupVia);

        textViewAccount.setText("--");
        textViewBackupVia.setText("--");
        textViewAutoBackup.setText(BackupWorker.isScheduled(getActivity()) ? R.string.backup_auto_on : R.string.backup_auto_off);
        if (loadMetadata) {
            textViewTotalSize.setText(getString(R.string.backup_size, "--"));
            textViewLastBackup.setText(getString(R.string.backup_last, "--"));
        }
        // Anonymous users are treated exactly like having no user.
        if (mUser == null || mUser.isAnonymous()) {
            textViewAccount.setText(R.string.backup_account_tap_to_set);
            getView().findViewById(R.id.layoutAccount).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.layoutBackupSettings).setVisibility(View.GONE);
        } else {
            textViewAccount.setText(mUser.getEmail());
            getView().findViewById(R.id.layoutAccount).setVisibility(View.GONE);
            getView().findViewById(R.id.layoutBackupSettings).setVisibility(View.VISIBLE);

            // Only the two listed values set a label; any other value leaves "--".
            switch (Prefs.getBackupTransferNetwork(getActivity())) {
            case ANY:
                textViewBackupVia.setText(R.string.backup_via_any_network);
                break;
            case WIFI_ONLY:
                textViewBackupVia.setText(R.string.backup_via_wifi_only);
                break;
            }

            if (loadMetadata) {
                showProgress(true, null);

                Backup.getBackupMetadata(getActivity(), mUser, new Backup.OnBackupMetadataResult() {
                    @Override
                    public void backupMetadataResult(final StorageMetadata metadata, Exception e) {
                        // The callback can arrive after the fragment has been detached, when
                        // getActivity() and getView() are no longer usable.
                        if (!isAdded()) {
                            return;
                        }
                        // A missing object just means no backup exists yet, so it is not reported.
                        // Any other exception is shown, and a null e falls through to showIfError,
                        // which ignores it.
                        if (!(e instanceof StorageException) || ((StorageException)e).getErrorCode() != StorageException.ERROR_OBJECT_NOT_FOUND) {
                            showIfError(getActivity(), e);
                        }
                        showProgress(false, null);
                        if (metadata != null) {
                            // Bytes become KB, then MB once the value is strictly above 1024 KB.
                            // Example: 1,536,000 bytes is 1500 KB, which gives 1.46 MB and
                            // "1.46MB"; exactly 1024 KB stays "1024.00KB".
                            double size = metadata.getSizeBytes() / 1024.0;
                            String sizeStr = "KB";
                            if (size > 1024) {
                                size /= 1024.0;
                                sizeStr = "MB";
                            }
                            // Formatted with the app's chosen locale, so the decimal separator
                            // matches the language picked in settings.
                            sizeStr = String.format(Prefs.getAppLocale(getActivity()), "%.2f%s", size, sizeStr);
                            textViewTotalSize.setText(getString(R.string.backup_size, sizeStr));
                            // The time is relative at minute resolution; beyond two days it shows
                            // as a date and time.
                            String creationTime = DateUtils.getRelativeDateTimeString(getActivity(), metadata.getCreationTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, DateUtils.FORMAT_ABBREV_ALL).toString();
                            textViewLastBackup.setText(getString(R.string.backup_last, creationTime));

                            // Only right after sign-in. The dialog cannot be cancelled, so the
                            // user must choose between restore and ignore.
                            if (firstLogin) {
                                new MessageDialog(getActivity(), false)
                                        .setTitle(getString(R.string.backup_found_backup_title))
                                        .setMessage(getString(R.string.backup_found_backup_message, sizeStr, creationTime))
                                        .setCancelable(false)
                                        .setHasCancelButton(false)
                                        .addActionButton(getString(R.string.backup_found_backup_action_restore), MessageDialog.ActionButtonType.NORMAL, new Runnable() {
                                            @Override
                                            public void run() {
                                                // On success the progress is released and the host
                                                // activity is finished. On failure the error is
                                                // shown, the account is signed out and the view is
                                                // refreshed.
                                                showProgress(true, getString(R.string.restore_wait_title));
                                                Backup.restore(getActivity(), mUser, new Backup.OnCompleted() {
                                                    @Override
                                                    public void completed(Exception e) {
                                                        if (e == null) {
                                                            showProgress(false, null);
                                                            getActivity().finish();
                                                        } else {
                                                            showIfError(getActivity(), e);
                                                            AuthUI.getInstance()
                                                                    .signOut(getActivity())
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            updateView(false, true);
                                                                            showProgress(false, null);
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                });
                                            }
                                        })
                                        .addActionButton(getString(R.string.backup_found_backup_action_ignore), MessageDialog.ActionButtonType.NORMAL, new Runnable() {
                                            @Override
                                            public void run() {
                                                // Ignoring the backup turns automatic backup on. The
                                                // label is set directly because updateView is not
                                                // called again here.
                                                BackupWorker.schedule(getActivity(), true);
                                                textViewAutoBackup.setText(R.string.backup_auto_on);
                                            }
                                        })
                                        .show();
                            }
                        } else {
                            // On a first sign-in with no backup found, automatic backup is turned
                            // on.
                            if (firstLogin) {
                                BackupWorker.schedule(getActivity(), true);
                                textViewAutoBackup.setText(R.string.backup_auto_on);
                            }
                            textViewTotalSize.setText(getString(R.string.backup_size, "--"));
                            textViewLastBackup.setText(getString(R.string.backup_last, "--"));
                        }
                    }
                });
            }
        }
    }

    /**
     * When signed out, this starts sign-in. When signed in, it asks for confirmation, signs out,
     * turns automatic backup off and starts sign-in again, so the account is replaced instead of
     * added.
     */
    private void onAccountClick() {
        if (mShow > 0) {
            return;
        }

        if (mUser == null || mUser.isAnonymous()) {
            showSignIn();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.backup_change_account_message2)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AuthUI.getInstance().signOut(getActivity()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Runs only after sign-out completes, so the sign-in flow
                                    // starts with no user. Automatic backup stays off until the
                                    // new sign-in result decides.
                                    BackupWorker.schedule(getActivity(), false);
                                    showSignIn();
                                }
                            });
                        }
                    })
                    .setNeutralButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Item 0 maps to Wi-Fi only and item 1 to any network; the order must match the array below.
     */
    private void onBackupViaClick() {
        if (mShow > 0) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.backup_via)
                .setItems(new String[] { getString(R.string.backup_via_wifi_only), getString(R.string.backup_via_any_network) }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.setBackupTransferNetwork(getActivity(), which == 0 ? Prefs.TransferPreference.WIFI_ONLY : Prefs.TransferPreference.ANY);
                        // The daily backup's network constraint is set when it is scheduled
                        if (BackupWorker.isScheduled(getActivity())) {
                            // Scheduling again applies the new network choice to the already
                            // scheduled work.
                            BackupWorker.schedule(getActivity(), true);
                        }
                        // Refreshes the labels without fetching metadata again.
                        updateView(false, false);
                    }
                })
                .show();
    }

    private void onAutoBackupClick() {
        if (mShow > 0) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.backup_auto_backup)
                .setItems(new String[] { getString(R.string.backup_auto_off), getString(R.string.backup_auto_on) }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 1 is the "on" item, so true schedules automatic backup and false
                        // turns it off.
                        BackupWorker.schedule(getActivity(), which == 1);
                        updateView(false, false);
                    }
                })
                .show();
    }

    /**
     * Returns silently when not signed in. After completion it fetches the metadata again, so the
     * size and last-backup labels show the new backup.
     */
    private void onBackupClick() {
        if (mShow > 0) {
            return;
        }

        if (mUser == null || mUser.isAnonymous()) {
            return;
        }

        showProgress(true, null);
        Backup.backup(getActivity(), mUser, new Backup.OnCompleted() {
            @Override
            public void completed(Exception e) {
                showIfError(getActivity(), e);
                showProgress(false, null);
                updateView(false, true);
            }
        });
    }

    /**
     * Unlike the restore offered after sign-in, this neither finishes the activity nor refreshes
     * the view on success.
     */
    private void onRestoreClick() {
        if (mShow > 0) {
            return;
        }

        if (mUser == null || mUser.isAnonymous()) {
            return;
        }

        showProgress(true, null);
        Backup.restore(getActivity(), mUser, new Backup.OnCompleted() {
            @Override
            public void completed(Exception e) {
                showIfError(getActivity(), e);
                showProgress(false, null);
            }
        });
    }

    /**
     * Reference-counted progress. Example: two raises give one dialog; the first lower keeps it
     * and the second dismisses it. The message is used only by the raise that creates the dialog,
     * and later messages are ignored. The backup button is enabled only when the count is zero.
     */
    private void showProgress(boolean show, String message) {
        mShow += (show ? 1 : -1);
        if (mShow > 0) {
            if (mProgressDialog != null) {
                return;
            }

            mProgressDialog = Utils.createProgressDialog(getActivity(), message, null);
            mProgressDialog.show();
        } else {
            if (mProgressDialog == null) {
                return;
            }
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        getView().findViewById(R.id.buttonBackup).setEnabled(mShow == 0);
    }

    /**
     * Does nothing for a null exception. Otherwise it logs the exception and shows its localized
     * message; FirebaseUI and storage exceptions also get their numeric error code as the title.
     */
    public static void showIfError(Context context, Exception e) {
        if (e != null) {
            Analytics.logException(context, e);

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(e.getLocalizedMessage())
                    .setNeutralButton(android.R.string.ok, null);
            if (e instanceof FirebaseUiException) {
                int errorCode = ((FirebaseUiException) e).getErrorCode();
                builder.setTitle("Error " + errorCode);
                // anonymous account upgrade conflict
                if (errorCode == 5) {
                    // The conflict explanation is appended after the library's own message.
                    builder.setMessage(e.getLocalizedMessage() + "\n\n"
                            + context.getString(R.string.anonym_upgrade_conflict_message));
                }
            } else if (e instanceof StorageException) {
                builder.setTitle("Error " + ((StorageException)e).getErrorCode());
            }
            builder.show();
        }
    }
}
