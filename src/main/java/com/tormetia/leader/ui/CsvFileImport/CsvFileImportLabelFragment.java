/*
 * Shows the last step of a CSV import: the user picks labels to add to every imported row and
 * chooses whether rows come in as customers or leads, then starts the import. The chosen label ids
 * are held in mLabelIds. The label editor activity replaces them on return, they are kept in the
 * saved state, and updateView draws them as chips. startImport reads the file URI from the host
 * activity's intent and runs CsvFileImportAsyncTask with the chosen options. On completion it sets
 * the activity result with the imported count and finishes the activity, after a summary dialog
 * unless the user stopped.
 */
package com.tormetia.leader.ui.CsvFileImport;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.ui.EditCustomerLabelsActivity;
import com.tormetia.leader.utils.Utils;

public class CsvFileImportLabelFragment extends Fragment {

    /**
     * Identifies results from the label editor in onActivityResult.
     */
    private static final int REQUEST_CODE_LABELS = 4876;

    /**
     * Ids of the chosen labels, passed both to the editor and to the import task; empty until the
     * user picks some.
     */
    private long[] mLabelIds = new long[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept when the activity is made anew (a rotation), so an import still running reports to
        // the activity shown when it ends.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_csv_file_import_label, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final HorizontalScrollView scrollView = view.findViewById(R.id.scrollLabels);

        // A single tap on the label strip opens the editor; the other gestures are ignored.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onLabelsClick(scrollView);
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });


        // Every touch goes to the detector, and returning false lets the scroll view handle it
        // too, so a drag moves the strip while a tap opens the editor.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });

        view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImport();
            }
        });

        // Restores the selection that onSaveInstanceState stored under the same key.
        if (savedInstanceState != null)
            mLabelIds = savedInstanceState.getLongArray("labelsIds");
        updateView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLongArray("labelsIds", mLabelIds);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.add_labels_to_import);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result replaces the selection, so backing out of the editor keeps the
        // previous labels.
        if (requestCode == REQUEST_CODE_LABELS && resultCode == Activity.RESULT_OK) {
            mLabelIds = data.getLongArrayExtra("labelsIds");
            updateView();
        }
    }

    /**
     * Redraws the label strip from mLabelIds; it does nothing until the view exists, and
     * onViewCreated calls it once the view is there.
     */
    private void updateView() {
        View view = getView();
        if (view == null)
            return;

        LinearLayout layoutLabels = view.findViewById(R.id.layoutLabels);
        // Old chips are removed first, so each call shows exactly the current ids.
        layoutLabels.removeAllViews();
        if (mLabelIds.length > 0) {
            view.findViewById(R.id.textViewNoLabels).setVisibility(View.GONE);
            // A 2 dp margin on each side, converted to pixels for this screen, separates the
            // chips.
            int dp2 = Utils.dp2px(getActivity(), 2.0f);
            for (long labelId : mLabelIds) {
                Label label = Label.fromId(getActivity(), labelId);

                TextView textView = new TextView(getActivity());
                label.configureTextView(textView, false);
                layoutLabels.addView(textView);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;
                lp.setMargins(dp2, 0, dp2, 0);
                textView.setLayoutParams(lp);
            }
        } else
            view.findViewById(R.id.textViewNoLabels).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the current ids under "labelsIds", the same key the result is read from.
     */
    public void onLabelsClick(View v) {
        Intent intent = new Intent(getActivity(), EditCustomerLabelsActivity.class);
        intent.putExtra("labelsIds", mLabelIds);
        startActivityForResult(intent, REQUEST_CODE_LABELS);
    }

    private void startImport() {
        Uri uri = null;

        // ACTION_SEND carries the file as the EXTRA_STREAM extra and ACTION_VIEW as the intent
        // data; any other action leaves uri null.
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData();
        }

        // With no file, the user is told, and the activity closes whether the dialog is confirmed
        // or dismissed.
        if (uri == null) {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.sign_x)
                    .setTitle(R.string.bad_file_title)
                    .setMessage(R.string.bad_file_message)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getActivity().finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            getActivity().finish();
                        }
                    })
                    .show();
        } else {
            // Read when Ok is pressed; this one choice sets the starting status for all rows.
            boolean asCustomers = ((RadioButton) getView().findViewById(R.id.radioButtonCustomers)).isChecked();

            // The activity serves as the task's context for its progress dialog and its database
            // and contacts work.
            final CsvFileImportAsyncTask importTask = new CsvFileImportAsyncTask(getActivity(), uri, asCustomers, new CsvFileImportAsyncTask.OnCompleted() {
                @Override
                public void onCompleted(boolean cancelled, int importedCount) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(CsvFileImportActivity.IMPORTED_COUNT, importedCount);
                    // RESULT_OK is set even after Stop, with the number of rows saved before
                    // stopping, so the caller learns of rows already stored.
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);

                    // A finished run shows the count and closes after the dialog, while a stopped
                    // run closes at once.
                    if (!cancelled) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.import_x_completed_message, importedCount))
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        getActivity().finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    } else {
                        getActivity().finish();
                    }
                }
            });

            // Label ids are set before execute, because the background thread reads them.
            importTask.setLabelIds(mLabelIds);
            importTask.execute();
        }
    }
}
