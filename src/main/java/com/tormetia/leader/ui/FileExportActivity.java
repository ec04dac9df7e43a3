package com.tormetia.leader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.tormetia.leader.R;
import com.tormetia.leader.utils.FileExportAsyncTask;

/**
 * Shares the customers given in "paramCustomerIds" as a file. The check boxes choose what goes
 * into the file, and the share chooser opens once it is written.
 */
public class FileExportActivity extends BaseActivity
{
    public static final String PARAM_CUSTOMER_IDS = "paramCustomerIds";

    private long[] mCustomerIds;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_export);

        mCustomerIds = getIntent().getLongArrayExtra(PARAM_CUSTOMER_IDS);
        if (mCustomerIds == null || mCustomerIds.length == 0)
        {
            finish();
        }
    }

    private boolean isChecked(int id)
    {
        return ((CheckBox)findViewById(id)).isChecked();
    }

    public void onShareClick(View v)
    {
        // A null intent means the export was stopped, and the screen closes either way.
        FileExportAsyncTask task = new FileExportAsyncTask(this, mCustomerIds, new FileExportAsyncTask.OnCompleted()
        {
            @Override
            public void onCompleted(Intent shareIntent)
            {
                if (null != shareIntent)
                {
                    startActivity(shareIntent);
                }
                finish();
            }
        });
        task.sharePhones = isChecked(R.id.checkBoxPhones);
        task.shareEmails = isChecked(R.id.checkBoxEmails);
        task.shareAddresses = isChecked(R.id.checkBoxAddresses);
        task.shareEvents = isChecked(R.id.checkBoxEvents);
        task.shareNotes = isChecked(R.id.checkBoxNotes);
        task.shareLabels = isChecked(R.id.checkBoxLabels);
        task.execute();
    }

    public void onCancelButtonClick(View v)
    {
        finish();
    }
}
