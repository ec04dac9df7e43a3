/*
 * Base for services that should keep running. onStartCommand asks the system to recreate the
 * service after the process is killed. Both destroying the service and removing the app's task
 * schedule a one-shot alarm that starts the same concrete subclass again.
 */
package com.tormetia.leader.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public abstract class BaseService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        restartService();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        restartService();
    }

    private void restartService() {
        Intent restartServiceIntent = new Intent(getApplicationContext(), getClass());
        restartServiceIntent.setPackage(getPackageName());
        // The explicit subclass component keeps each subclass's pending intent distinct. The alarm
        // uses elapsed time, so it fires five seconds later counting deep sleep, but it does not
        // wake the device.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT| PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000,
                restartServicePendingIntent);
    }
}
