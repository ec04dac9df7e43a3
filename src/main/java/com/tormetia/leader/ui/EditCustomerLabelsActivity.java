/*
 * Lets the user set labels on one or more customers or, when the intent carries no customer ids,
 * pick labels to hand back to the caller as a result. loadData builds one tri-state entry per
 * label from the customers' current labels, then adds a trailing add row with id 0. The list click
 * handler cycles those states and sets mEdited, and save writes them back to each customer.
 * mLabelsWithStates is the adapter's backing list, so the adapter's clear and addAll calls in
 * loadData change it too. With no customers, OK and back return the selected label ids through
 * finishWithReturnValues instead of saving.
 */
package com.tormetia.leader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.tabs.LabelsListFragment;
import com.tormetia.leader.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditCustomerLabelsActivity extends BaseActivity {

    /**
     * Intent extra holding the customers to edit; if it is missing or empty, the activity returns
     * label ids instead of saving.
     */
    public static final String FIELD_CUSTOMERS_IDS = "customersIds";
    /**
     * Intent extra used in both directions: on input it holds the labels to preselect, and on
     * output (RESULT_OK) it holds the ids of labels left in state 1.
     */
    public static final String FIELD_LABELS_IDS = "labelsIds";

    private ListView mListView;
    private EditCustomerLabelsAdapter mAdapter;
    private long[] mCustomersIds;
    /**
     * One entry per label plus the add row; because mAdapter uses it as its backing list, loadData
     * refills it in place.
     */
    private ArrayList<EditCustomerLabelsAdapter.LabelWithState> mLabelsWithStates = new ArrayList<>();
    /**
     * Current labels of each customer, in the same order as mCustomersIds; save edits these lists
     * and writes them back by index.
     */
    private ArrayList<List<Label>> mCustomersLabels = new ArrayList<>();
    /**
     * Ids of labels held by some but not all customers; only the keys are read, and they let a
     * click return such a label to mixed (-1) instead of unselected.
     */
    private HashMap<Long, Long> mMixedLabelIds = new HashMap<>();
    /**
     * Set by any state change and cleared by save; it decides whether back asks to save and
     * whether OK writes anything.
     */
    private boolean mEdited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_customer_labels);

        // action bar
        ActionBar actionBar = getSupportActionBar();

        // customer ids
        mCustomersIds = getIntent().getLongArrayExtra(FIELD_CUSTOMERS_IDS);
        // A missing extra is treated like an empty array, which means import mode.
        if (mCustomersIds == null)
            mCustomersIds = new long[] {};

        // action bar title
        if (actionBar != null) {
            if (mCustomersIds.length == 0) {
                actionBar.setTitle(R.string.add_labels_to_import);
            } else if (mCustomersIds.length == 1) {
                Customer customer = DbHelper.getInstance(this).getCustomer(mCustomersIds[0]);
                actionBar.setTitle(getString(R.string.title_edit_customer_labels, customer.getDisplayName(this)));
            } else {
                actionBar.setTitle(getString(R.string.title_edit_customer_labels_multiple));
            }
        }

        // views
        mListView = findViewById(R.id.listView);

        // list adapter
        mAdapter = new EditCustomerLabelsAdapter(this, mLabelsWithStates);
        // The adapter must be attached before loadData, which fills it through clear and addAll.
        mListView.setAdapter(mAdapter);

        // load data
        loadData();

        // preselect labels
        long[] preselectedLabelsIds = getIntent().getLongArrayExtra(FIELD_LABELS_IDS);
        // Preselection runs after loadData, so it overrides the states derived from the customers;
        // ids with no matching label are ignored.
        if (preselectedLabelsIds != null) {
            Set<Long> forSelectionLabelsIds = new HashSet<>();
            for (long labelId : preselectedLabelsIds) {
                forSelectionLabelsIds.add(labelId);
            }

            for (EditCustomerLabelsAdapter.LabelWithState labelWithState : mLabelsWithStates) {
                if (forSelectionLabelsIds.contains(labelWithState.label.getId())) {
                    labelWithState.state = 1;
                }
            }
            mAdapter.notifyDataSetInvalidated();
        }

        // click
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EditCustomerLabelsAdapter.LabelWithState labelWithState = mAdapter.getItem(position);
                // Id 0 marks the add row. A real label cycles 0 → 1 → 0, or -1 → 0 → 1 → -1 if it
                // was mixed when loaded.
                if (labelWithState.label.getId() != 0) {
                    mEdited = true;
                    if (labelWithState.state == 0) {
                        labelWithState.state = 1;
                    } else if (labelWithState.state == 1) {
                        labelWithState.state = mMixedLabelIds.containsKey(labelWithState.label.getId()) ? -1 : 0;
                    } else {
                        labelWithState.state = 0;
                    }

                    mAdapter.notifyDataSetInvalidated();

                } else {
                    // Opens the label editor with no existing label; the callback runs once a new
                    // label has been created.
                    LabelsListFragment.editLabel(EditCustomerLabelsActivity.this, null, new LabelsListFragment.OnEditLabelCompleted() {
                        @Override
                        public void onEditLabelCompleted(Label label) {
                            // save customers labels before loading data again since we are adding the new label
                            // to all customers
                            if (mEdited) {
                                save();
                            }

                            // In import mode save keeps nothing, so the labels selected so far are
                            // marked again after the reload
                            Set<Long> selectedLabelsIds = new HashSet<>();
                            for (EditCustomerLabelsAdapter.LabelWithState labelWithState : mLabelsWithStates) {
                                if (labelWithState.state == 1) {
                                    selectedLabelsIds.add(labelWithState.label.getId());
                                }
                            }

                            // reload data and mark the new label as selected
                            loadData();
                            for (EditCustomerLabelsAdapter.LabelWithState labelWithState : mLabelsWithStates) {
                                if (selectedLabelsIds.contains(labelWithState.label.getId())) {
                                    labelWithState.state = 1;
                                }
                            }
                            // Selecting the new label and setting mEdited means OK or back will
                            // attach it to every edited customer; in import mode it joins the
                            // returned ids.
                            for (EditCustomerLabelsAdapter.LabelWithState labelWithState : mLabelsWithStates) {
                                if (labelWithState.label.getId() == label.getId()) {
                                    labelWithState.state = 1;
                                    mEdited = true;
                                    mAdapter.notifyDataSetInvalidated();
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds the states from the database: 1 when every customer has the label, 0 when none has
     * it, -1 when only some do. Example with three customers where only the first and third carry
     * label L: after the first, L is 1; the second lacks it, so L becomes -1 and is recorded as
     * mixed; the third is skipped for L. With no customers every label stays 0.
     */
    private void loadData() {
        // construct list labels
        ArrayList<EditCustomerLabelsAdapter.LabelWithState> labelsWithStates = new ArrayList<>();
        for (Label label : Label.getLabels(this)) {
            labelsWithStates.add(new EditCustomerLabelsAdapter.LabelWithState(label, 0));
        }

        mCustomersLabels.clear();
        mMixedLabelIds.clear();
        boolean first = true;
        for (long customerId : mCustomersIds) {
            Customer customer = DbHelper.getInstance(this).getCustomer(customerId);
            List<Label> customerLabels = customer.getLabels(this);
            mCustomersLabels.add(customerLabels);

            for (EditCustomerLabelsAdapter.LabelWithState labelWithState : labelsWithStates) {
                // Once mixed, a label stays mixed, so later customers are not checked for it.
                if (mMixedLabelIds.containsKey(labelWithState.label.getId())) {
                    continue;
                }

                // The first customer sets the state outright; each later customer can only turn a
                // state it disagrees with into -1.
                if (first) {
                    labelWithState.state = customerLabels.contains(labelWithState.label) ? 1 : 0;
                } else {
                    if (customerLabels.contains(labelWithState.label)) {
                        labelWithState.state = labelWithState.state == 0 ? -1 : labelWithState.state;
                    } else {
                        labelWithState.state = labelWithState.state == 1 ? -1 : labelWithState.state;
                    }

                    if (labelWithState.state == -1) {
                        mMixedLabelIds.put(labelWithState.label.getId(), 0L);
                    }
                }
            }

            first = false;
        }

        // A Label with id 0 stands for the add row in both the adapter and the click handler.
        labelsWithStates.add(new EditCustomerLabelsAdapter.LabelWithState(new Label(getString(R.string.labels_add), 0, 0), 0));

        // Because the adapter is backed by mLabelsWithStates, this replaces that list's contents
        // and drops the previous entries with their states.
        mAdapter.clear();
        mAdapter.addAll(labelsWithStates);
    }

    /**
     * Applies the shown states to every customer by index: state 1 adds the label if absent, 0
     * removes it, and -1 keeps each customer's own membership. It logs the event and marks the
     * feature used once per customer. With no customers the loop does nothing and only mEdited is
     * cleared; every path shown returns true.
     */
    private boolean save() {
        for (int i=0; i<mCustomersLabels.size(); i++) {
            long customerId = mCustomersIds[i];
            List<Label> labels = mCustomersLabels.get(i);

            for (EditCustomerLabelsAdapter.LabelWithState labelWithState : mLabelsWithStates) {
                if (labelWithState.state == 1) {
                    if (!labels.contains(labelWithState.label))
                        labels.add(labelWithState.label);
                } else if (labelWithState.state == 0) {
                    labels.remove(labelWithState.label);
                }
            }

            Analytics.logEvent(this, "Labels_Attach");
            Prefs.setUsedFeature(this, "featureLabels", 1);

            Customer customer = DbHelper.getInstance(this).getCustomer(customerId);
            customer.setLabels(this, labels);
        }

        mEdited = false;
        return true;
    }

    @Override
    public void onBackPressed() {
        // In import mode, back returns the selection as a result rather than discarding it.
        if (mCustomersIds.length == 0) {
            finishWithReturnValues();

        } else if (!mEdited) {
            super.onBackPressed();

        } else {
            new Utils.DialogAskIfSaveChanges().setOnSaveChanges(new Runnable() {
                @Override
                public void run() {
                    if (save()) finish();
                }
            }).setOnDiscardChanges(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }).show(this);
        }
    }

    /**
     * Finishes without setResult, so in import mode the caller receives RESULT_CANCELED and no
     * label ids.
     */
    public void onCancelButtonClick(View view) {
        finish();
    }

    public void onOkButtonClick(View view) {
        if (mCustomersIds.length == 0) {
            finishWithReturnValues();

        } else if (mEdited) {
            if (save()) {
                finish();
            }

        } else {
            finish();
        }
    }

    /**
     * Gathers the ids of labels in state 1, in list order, into a long array under
     * FIELD_LABELS_IDS with RESULT_OK. With no customers no label can be mixed, so each label is
     * simply in or out.
     */
    private void finishWithReturnValues() {
        ArrayList<Long> labelsIds = new ArrayList<>();
        for (EditCustomerLabelsAdapter.LabelWithState labelWithState : mLabelsWithStates) {
            if (labelWithState.state == 1) {
                labelsIds.add(labelWithState.label.getId());
            }
        }
        long[] labelsIdsArray = new long[labelsIds.size()];
        for (int i=0; i<labelsIds.size(); i++)
            labelsIdsArray[i] = labelsIds.get(i);
        Intent intent = new Intent();
        intent.putExtra(FIELD_LABELS_IDS, labelsIdsArray);
        setResult(RESULT_OK, intent);
        finish();
    }
}
