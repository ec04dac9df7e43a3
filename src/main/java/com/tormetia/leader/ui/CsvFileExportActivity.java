/*
 * A screen for exporting data to CSV. If Prefs says features are limited, it opens the upgrade
 * screen with reason "Export" and finishes. Otherwise the Export button runs
 * CsvFileExportAsyncTask with the customers, leads and hidden-leads checkbox states.
 */
package com.tormetia.leader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.CsvFileExportAsyncTask;

public class CsvFileExportActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_csv_export);

        if (Prefs.getShouldLimitFeatures(this))
        {
            Intent i = new Intent(this, UpgradeToProActivity.class);
            i.putExtra("reasonCode", "Export");
            startActivity(i);
            finish();
        }
    }

    public void onExportClick(View v)
    {
        // When the task completes, a non-null intent it returns is started, and the screen
        // finishes either way.
        new CsvFileExportAsyncTask(this, null, ((CheckBox)findViewById(R.id.checkBoxCustomers)).isChecked(), ((CheckBox)findViewById(R.id.checkBoxLeads)).isChecked(), ((CheckBox)findViewById(R.id.checkBoxHiddenLeads)).isChecked(), new CsvFileExportAsyncTask.OnCompleted()
        {
            @Override
            public void onCompleted(Intent intent)
            {
                if (null != intent)
                {
                    startActivity(intent);
                }
                finish();
            }
        }).execute();
    }
}
