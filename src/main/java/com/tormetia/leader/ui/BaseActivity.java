package com.tormetia.leader.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.tormetia.leader.managers.Prefs;

/**
 * Base of the app's activities: their resources follow the app locale chosen in Prefs.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Prefs.getConfigurationContext(newBase));
    }
}
