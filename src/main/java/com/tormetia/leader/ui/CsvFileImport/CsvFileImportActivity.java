package com.tormetia.leader.ui.CsvFileImport;

import android.content.Intent;
import android.os.Bundle;

import com.tormetia.leader.R;
import com.tormetia.leader.ui.BaseActivity;

public class CsvFileImportActivity extends BaseActivity {
    /**
     * Key of the result extra that holds how many rows were imported.
     */
    public static final String IMPORTED_COUNT = "importedCount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A file picked in the chooser is kept as this activity's intent, which the system does not
        // give back to a recreated activity (a rotation), so it is restored from the saved state.
        if (savedInstanceState != null)
            setIntent(savedInstanceState.<Intent>getParcelable("intent"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv_file_import);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("intent", getIntent());
    }
}
