/*
 * Schedules, checks and runs a daily cloud backup job through WorkManager under the unique work
 * name "backup". schedule enqueues or cancels the job depending on the flag and on the signed-in
 * user, and isScheduled reads the job's state back. doWork runs on each period: it does nothing
 * for signed-out or anonymous users, and it retries instead of backing up again when the last
 * backup is recent.
 */
package com.tormetia.leader.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.StorageMetadata;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.Backup;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BackupWorker extends Worker {
    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Blocks the calling thread on the WorkManager future and checks only the first WorkInfo. Any
     * state other than CANCELLED counts as scheduled, including SUCCEEDED or FAILED. No entry, or
     * an exception (which is logged), gives false.
     */
    public static boolean isScheduled(Context context) {
        ListenableFuture<List<WorkInfo>> jobInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("backup");
        WorkInfo workInfo = null;
        try {
            if (jobInfos.get() != null && jobInfos.get().size() > 0)
                workInfo = jobInfos.get().get(0);
        } catch (Exception e) {
            Analytics.logException(context, e);
        }
        if (workInfo == null) return false;
        else return workInfo.getState() != WorkInfo.State.CANCELLED;
    }

    public static void schedule(Context context, boolean enable) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A missing or anonymous user takes the cancel branch even when enable is true, so backup
        // stays off until a real sign-in.
        if (enable && user != null && !user.isAnonymous()) {
            // Schedule backup
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(Prefs.getBackupTransferNetwork(context) == Prefs.TransferPreference.WIFI_ONLY ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                    .build();
            // Runs once a day after a ten-minute initial delay. The network constraint follows the
            // transfer preference: WIFI_ONLY needs an unmetered network, and any other value
            // accepts any connection.
            PeriodicWorkRequest newTask =
                    new PeriodicWorkRequest.Builder(BackupWorker.class, 1, TimeUnit.DAYS)
                            .setConstraints(constraints)
                            .setInitialDelay(10, TimeUnit.MINUTES)
                            .build();
            // REPLACE swaps out any pending "backup" request, so calling schedule again after the
            // network preference changes applies the new constraint.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("backup", ExistingPeriodicWorkPolicy.REPLACE, newTask);
        } else {
            // Cancel existing backup task
            WorkManager.getInstance(context).cancelUniqueWork("backup");
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Returning success keeps the periodic job alive without backing anything up.
        if (user == null || user.isAnonymous()) {
            // Not signed in, do nothing.
            return Result.success();
        } else {
            StorageMetadata metadata = Backup.getBackupMetadata(getApplicationContext(), user, null);

            if (metadata != null) {
                Date now = new Date();
                // The limit of 72000000 ms is 20 × 60 × 60 × 1000. A backup created 19 hours ago
                // gives 68400000, which is below the limit, so the worker retries; at 21 hours it
                // goes on to back up. Null metadata skips this check.
                long duration  = now.getTime() - metadata.getCreationTimeMillis();
                if (duration < 72000000) // 20 hours
                    return Result.retry(); // Did a backup less than 20 hours ago.
            }
        }

        // A non-null result from Backup.backup leads to a retry, and a null result ends the run
        // with success.
        if (Backup.backup(getApplicationContext(), user, null) != null) {
            return Result.retry();
        }
        else return Result.success();
    }

}
