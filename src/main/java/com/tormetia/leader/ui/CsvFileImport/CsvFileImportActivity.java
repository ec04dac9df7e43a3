package com.tormetia.leader.ui.CsvFileImport;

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
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv_file_import);
    }
}
