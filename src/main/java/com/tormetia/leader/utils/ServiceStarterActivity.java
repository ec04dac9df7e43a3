package com.tormetia.leader.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by ServiceStarter from a broadcast: a service started while an activity of the app is
 * in the foreground is not refused by the system. Shows nothing and finishes at once.
 */
public class ServiceStarterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceStarter.startServices(this, false);
        finish();
    }
}
