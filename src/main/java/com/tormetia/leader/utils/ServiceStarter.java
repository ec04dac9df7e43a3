/*
 * Starts the background LeaderService, either directly or by launching ServiceStarterActivity;
 * every broadcast this receiver gets takes the activity route.
 */
package com.tormetia.leader.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.service.LeaderService;

public class ServiceStarter extends BroadcastReceiver
{
 	@Override
 	public void onReceive( 
 			Context context,
 			Intent receivedIntent ) {

 		startServices(context, true);
 	}

    /**
     * With fromActivity false, it starts LeaderService directly and logs a refusal instead of
     * throwing. With true, it opens ServiceStarterActivity with FLAG_ACTIVITY_NEW_TASK, so a
     * non-Activity context such as a receiver can start it.
     */
    public static void startServices( Context c 
            ,boolean fromActivity) {
            
        if (!fromActivity) {
            //starting the service may be refused by the system
            try {
                Intent i = new Intent();
                i.setClass(c, LeaderService.class);
                c.startService(i);
            } catch(IllegalStateException | SecurityException ex) {
                Analytics.logException(c, ex);
            }	
        } else {
            Intent i = new Intent(c, ServiceStarterActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            c.startActivity(i);
        } 
    }
}
