/*
 * Shows a dialog-style prompt that can appear over the lock screen and offers to open the app or
 * dismiss the prompt; every exit, including back, is logged as a "Usage Message" event with its
 * action.
 */
package com.tormetia.leader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.utils.Utils;

public class UsageMessageActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The lock-screen window setting is applied before the base class setup and the content
        // view.
        Utils.setWindowShowOnLockScreen(getWindow());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_message);
        // Stops an outside tap from closing the prompt, so it ends only through the buttons or
        // back, and each of those is logged.
        setFinishOnTouchOutside(false);
    }

    public void onOpenClicked(View view)
    {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a cleared task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        Analytics.logEvent(this, "Usage Message", Analytics.eventParams("Action", "Open App"));
        finish();
    }

    public void onCancelClicked(View view)
    {
        Analytics.logEvent(this, "Usage Message", Analytics.eventParams("Action", "Cancel"));
        finish();
    }

    @Override
    public void onBackPressed()
    {
        Analytics.logEvent(this, "Usage Message", Analytics.eventParams("Action", "Cancel"));
        super.onBackPressed();
    }
}
