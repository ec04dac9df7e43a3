package com.tormetia.leader.ui;

import android.os.Bundle;
import android.view.View;

import com.tormetia.leader.R;
import com.tormetia.leader.utils.Utils;

/**
 * Shown instead of the main screen when Prefs.isCurrentVersionStale: the only way on is the
 * app's store page.
 */
public class OldVersionActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_version);
    }

    public void onUpdateClick(View view)
    {
        Utils.openAppInPlayStore(this, null, null, null, false);
    }
}
