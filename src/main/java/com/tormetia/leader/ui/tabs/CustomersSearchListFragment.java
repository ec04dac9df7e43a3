/*
 * A customer search screen built on the base customer list. It puts a horizontal strip of label
 * chips above the list and a search field in the action bar, and both feed the SQL that buildQuery
 * returns. Typing calls setSearchQuery, and tapping a chip toggles its id in mSelectedLabels; both
 * paths end in doSearch, which reloads the list through the base class. When the launching intent
 * sets EXTRA_SELECT_CUSTOMER, tapping a row returns that customer's id as the activity result.
 * While action mode is active, the label strip is animated down to zero height, and it is animated
 * back when action mode ends.
 */
package com.tormetia.leader.ui.tabs;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.TextViewCompat;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.Utils;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomersSearchListFragment extends BaseCustomersListFragment {

    /**
     * Boolean extra read from the hosting activity's intent; when true, a row tap returns the
     * customer id instead of the base behaviour, and the select-all menu item is hidden.
     */
    public static final String EXTRA_SELECT_CUSTOMER = "extraSelectCustomer";
    /**
     * Key under which onItemClicked puts the chosen customer id in the result intent.
     */
    public static final String EXTRA_CUSTOMER_ID = "extraCustomerId";

    /**
     * Ids of the labels currently toggled on, in the order they were picked; buildQuery adds one
     * inner join per entry, so a customer must carry every selected label to match.
     */
    private ArrayList<Long> mSelectedLabels = new ArrayList<>();
    /**
     * Maps each label id to its chip view; it is filled in onCreateView so that setSearchLabels
     * can restyle chips by id.
     */
    private HashMap<Long, RelativeLayout> mLabelsLayout = new HashMap<>();
    private HorizontalScrollView mLabelsScrollView;

    /**
     * Free-text filter; it stays null until set, and buildQuery turns null into an empty string.
     */
    private String mQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the onCreateOptionsMenu override below is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Removes the action bar's shadow, because the label strip sits directly beneath it.
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (ab != null)
            ab.setElevation(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The base layout's root must be a RelativeLayout holding layoutListView; the strip is
        // added here and the list is then placed below it.
        RelativeLayout rootView = view.findViewById(R.id.rootView);

        mLabelsScrollView = new HorizontalScrollView(getActivity());
        mLabelsScrollView.setId(R.id.layoutLabelsScrollView);
        mLabelsScrollView.setBackgroundResource(R.drawable.search_label_bg);
        mLabelsScrollView.setHorizontalScrollBarEnabled(false);
        rootView.addView(mLabelsScrollView);
        // Layout params are read only after addView, since a view has none before it is attached;
        // RelativeLayout supplies its own LayoutParams type, so the cast holds.
        RelativeLayout.LayoutParams scrollLayoutParams = (RelativeLayout.LayoutParams)mLabelsScrollView.getLayoutParams();
        scrollLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // The 50dp height is also the start and end value of the action-mode animations, so the
        // strip returns to exactly this size.
        scrollLayoutParams.height = Utils.dp2px(getActivity(), 50);
        scrollLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mLabelsScrollView.setLayoutParams(scrollLayoutParams);

        // layoutListView layout params
        LinearLayout layoutListView = view.findViewById(R.id.layoutListView);
        RelativeLayout.LayoutParams listViewLayoutParams = (RelativeLayout.LayoutParams)layoutListView.getLayoutParams();
        // The -5dp top margin pulls the list 5dp up under the strip's bottom edge;
        // onCreateActionMode clears it and onDestroyActionMode restores it.
        listViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.layoutLabelsScrollView);
        listViewLayoutParams.setMargins(0, Utils.dp2px(getActivity(), -5), 0, 0);
        layoutListView.setLayoutParams(listViewLayoutParams);

        LinearLayout scrollLayout = new LinearLayout(getActivity());
        scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
        scrollLayout.setPadding(Utils.dp2px(getActivity(), 15), 0, Utils.dp2px(getActivity(), 15), 0);
        // A HorizontalScrollView accepts only one child, so the caption and all chips go into this
        // single horizontal LinearLayout.
        mLabelsScrollView.addView(scrollLayout);
        ViewGroup.LayoutParams layoutParams = scrollLayout.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        scrollLayout.setLayoutParams(layoutParams);

        final TextView txtView = new TextView(getActivity());
        txtView.setText(R.string.filter_by_labels);
        TextViewCompat.setTextAppearance(txtView, android.R.style.TextAppearance_DeviceDefault_Small);
        txtView.setTextColor(Color.WHITE);
        scrollLayout.addView(txtView);
        LinearLayout.LayoutParams txtViewLayoutParams = (LinearLayout.LayoutParams)txtView.getLayoutParams();
        txtViewLayoutParams.gravity = Gravity.TOP;
        txtViewLayoutParams.setMarginEnd(Utils.dp2px(getActivity(), 4));
        txtView.setLayoutParams(txtViewLayoutParams);

        // Pixels per dp; for example, on a 3x screen it is 3, so 2 * 4 * density below gives an
        // 8dp top padding of 24px.
        int density = Utils.dp2px(getActivity(), 1);

        // One chip is built per stored label; with no labels, only the caption appears in the
        // strip.
        List<Label> labels = Label.getLabels(getActivity());
        for (final Label label : labels) {
            final RelativeLayout labelLayout = new RelativeLayout(getActivity());
            labelLayout.setPadding(2 * density, 2 * 4 * density, 2 * density, 0);

            scrollLayout.addView(labelLayout);

            LinearLayout.LayoutParams labelLayoutParams = (LinearLayout.LayoutParams)labelLayout.getLayoutParams();
            labelLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            labelLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            labelLayout.setLayoutParams(labelLayoutParams);

            final RelativeLayout labelChip = new RelativeLayout(getActivity());
            // Registers the inner chip, not the wrapper, because the chip is the view whose
            // background and alpha show the selected state.
            mLabelsLayout.put(label.getId(), labelChip);
            // Color.TRANSPARENT is 0, and a resource id of 0 clears the background; 0.7 alpha
            // together with no background marks an unselected chip.
            labelChip.setBackgroundResource(Color.TRANSPARENT);
            labelChip.setAlpha(0.7f);
            labelChip.setPadding(4 * density, 4 * density, 4 * density, 4 * density);
            // The listener sits on the padded wrapper, so taps on the padding around the chip also
            // toggle it.
            labelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSelectedLabels.contains(label.getId())) {
                        labelChip.setBackgroundResource(Color.TRANSPARENT);
                        labelChip.setAlpha(0.7f);
                        // Boxing the id makes the list remove the matching element by value, not
                        // the entry at an index.
                        mSelectedLabels.remove(Long.valueOf(label.getId()));
                    }
                    else {
                        labelChip.setBackgroundResource(R.drawable.selected_label_bg);
                        labelChip.setAlpha(1f);
                        mSelectedLabels.add(label.getId());
                    }
                    // Each toggle reruns the search at once, with the current text query.
                    doSearch();
                }
            });
            labelLayout.addView(labelChip);

            RelativeLayout.LayoutParams labelChipParams = (RelativeLayout.LayoutParams)labelChip.getLayoutParams();
            labelChipParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            labelChipParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            labelChip.setLayoutParams(labelChipParams);

            final TextView tv = new TextView(getActivity());
            label.configureTextView(tv, false);
            labelChip.addView(tv);

            RelativeLayout.LayoutParams tvParams = (RelativeLayout.LayoutParams)tv.getLayoutParams();
            tvParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            tvParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            tv.setLayoutParams(tvParams);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Empty-state title shown when the search matches no customers.
        setNoDataTitle(getString(R.string.no_results));
    }

    @Override
    protected String[] buildQuery(Intent intent) {
        String query = "SELECT A._id,source,name,company,notes,archive_date,close_date,create_date,status,is_favorite," +
                       "id_of_latest_event,id_of_latest_missed_call_event,id_of_latest_done_event," +
                       "event_customer_id,event_type,event_timestamp,event_duration,event_data1,A._id AS x_customer_id" +
                       " FROM customers AS A LEFT JOIN events AS B ON B._id = A.id_of_latest_event LEFT JOIN data AS C ON C.data_customer_id = A._id" +
                       " LEFT JOIN reminders AS D ON D.reminder_customer_id = A._id";
        // One join per selected label, with aliases Z0, Z1 and so on; for example, labels [3, 7]
        // join Z0 on label 3 and Z1 on label 7, so only customers linked to both remain.
        for (int i=0;i<mSelectedLabels.size();i++)
             query += " INNER JOIN labels_to_customers AS Z" + i + " ON Z" + i + ".labels_to_customers_customer_id = A._id AND Z" + i + ".labels_to_customers_label_id = " + mSelectedLabels.get(i);
        query += DbHelper.getBasicWhereClause(true, true, true);
        if (mQuery == null)
            mQuery = "";
        if (!TextUtils.isEmpty(mQuery)) {
            // For example, the text ann becomes %ann%, which matches it anywhere inside a field.
            final String pattern = "%" + mQuery + "%";
            query += " AND (C.data_data1 LIKE ? ";
            query += " OR A.name LIKE ? "; // name
            query += " OR A.notes LIKE ? "; // notes
            query += " OR A.company LIKE ? "; // company
            query += " OR D.reminder_title LIKE ? "; // reminder
            query += ")";
            // The data and reminders joins can yield several rows per customer, one per data entry
            // or reminder; grouping by A._id keeps a single row each.
            query += " GROUP BY A._id";
            // A text search always orders by event date; without text, the user's saved list order
            // is used.
            query += DbHelper.getBasicOrderByClause(false, Prefs.ListOrder.DateEvent);
            // The five copies of the pattern fill the five LIKE placeholders in order; the array
            // length must stay in step with the number of placeholders.
            return new String[] {query, pattern, pattern, pattern, pattern, pattern};
        }
        else {
            query += " GROUP BY A._id";
            query += DbHelper.getBasicOrderByClause(false, Prefs.getCustomersListOrder(getActivity()));
            return new String[] {query};
        }
    }

    @Override
    public void onItemClicked(BaseCustomersListAdapter.ViewHolder holder, boolean isInActionMode) {
        // In pick mode, the customer id is handed back and the activity is closed, so action-mode
        // handling in the base class never runs.
        if (getActivity().getIntent().getBooleanExtra(EXTRA_SELECT_CUSTOMER, false)) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CUSTOMER_ID, holder.customer.getId());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        else
            super.onItemClicked(holder, isInActionMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes the base list's search item before inflating this screen's own search menu, so
        // that only one search item appears.
        menu.removeItem(menu.findItem(R.id.base_search).getItemId());
        inflater.inflate(R.menu.options_search_list, menu);

        final MenuItem item = menu.findItem(R.id.search_customers);
        final SearchView searchView = (SearchView)item.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling;
                // filtering already happens on every keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                setSearchQuery(newText);
                return true;
            }
        });

        // The search field opens as soon as the menu is built; collapsing it later finishes the
        // activity, so closing the search leaves the screen.
        item.expandActionView();
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getActivity().finish();
                return true;
            }
        });

        if (getActivity().getIntent().getBooleanExtra(EXTRA_SELECT_CUSTOMER, false)) {
            // Selecting all rows has no use when a single customer is being picked.
            MenuItem miSelect = menu.findItem(R.id.actionSelectAll);
            if (miSelect != null)
                miSelect.setVisible(false);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean result = super.onCreateActionMode(mode, menu);
        // The layout is adjusted only if the base class actually started action mode.
        if (result) {
            LinearLayout layoutListView = getView().findViewById(R.id.layoutListView);
            RelativeLayout.LayoutParams listViewLayoutParams = (RelativeLayout.LayoutParams)layoutListView.getLayoutParams();
            // Clears the -5dp overlap, because the strip is about to shrink from 50dp to 0 through
            // a height update on every animation frame.
            listViewLayoutParams.setMargins(0, 0, 0, 0);
            layoutListView.setLayoutParams(listViewLayoutParams);

            ValueAnimator valueAnimator = ValueAnimator.ofInt(Utils.dp2px(getActivity(), 50), 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams layoutParams = mLabelsScrollView.getLayoutParams();
                    layoutParams.height = (Integer) animation.getAnimatedValue();
                    mLabelsScrollView.setLayoutParams(layoutParams);
                }
            });
            valueAnimator.start();
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Mirrors onCreateActionMode: it restores the -5dp overlap and grows the strip from 0 back
        // to 50dp.
        LinearLayout layoutListView = getView().findViewById(R.id.layoutListView);
        RelativeLayout.LayoutParams listViewLayoutParams = (RelativeLayout.LayoutParams)layoutListView.getLayoutParams();
        listViewLayoutParams.setMargins(0, Utils.dp2px(getActivity(), -5), 0, 0);
        layoutListView.setLayoutParams(listViewLayoutParams);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, Utils.dp2px(getActivity(), 50));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = mLabelsScrollView.getLayoutParams();
                layoutParams.height = (Integer) animation.getAnimatedValue();
                mLabelsScrollView.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.start();

        // The base teardown runs only after the layout restore has been started.
        super.onDestroyActionMode(mode);
    }

    /**
     * Deselects every chip, then selects only those ids that have a chip; unknown ids are dropped,
     * and null leaves nothing selected. It does not run a search, so the caller must reload
     * afterwards.
     */
    public void setSearchLabels(List<Long> labels) {
        mSelectedLabels.clear();
        for (RelativeLayout labelChip : mLabelsLayout.values()) {
            labelChip.setBackgroundResource(Color.TRANSPARENT);
            labelChip.setAlpha(0.7f);
        }
        if (labels != null)
            for (Long labelId : labels) {
                RelativeLayout labelChip = mLabelsLayout.get(labelId);
                if (labelChip != null) {
                    labelChip.setBackgroundResource(R.drawable.selected_label_bg);
                    labelChip.setAlpha(1f);
                    mSelectedLabels.add(labelId);
                }
            }
    }

    /**
     * Called on every text change in the search field; it stores the text and reloads at once.
     */
    public void setSearchQuery(String searchQuery) {
        mQuery = searchQuery;
        doSearch();
    }

    /**
     * Reloads immediately. If a text or label filter is active, it checks one second later whether
     * the activity is still running and the list holds more than two items, and if so shows a
     * select-all tooltip once.
     */
    private void doSearch() {
        reloadData();

        if (!TextUtils.isEmpty(mQuery) || mSelectedLabels.size() > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing() && getItemsCount() > 2)
                        if (Prefs.getShowedMessageID(getActivity(), "tooltipSearchSelectAll") == 0) {
                            Prefs.setShowedMessageID(getActivity(), "tooltipSearchSelectAll", 1);

                            // Anchors 25dp from the left edge, or in left-to-right layouts 25dp
                            // from the right edge; for example, a 1080px-wide 3x screen gives x =
                            // 1080 - 75 = 1005, with y at 52dp.
                            int xpos = Utils.dp2px(getActivity(), 25);
                            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                                DisplayMetrics dm = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                                xpos = dm.widthPixels - xpos;
                            }

                            Point point = new Point(xpos, Utils.dp2px(getActivity(), 52));
                            Tooltip.make(getActivity(),
                                    new Tooltip.Builder()
                                            .anchor(point, Tooltip.Gravity.BOTTOM)
                                            .closePolicy(new Tooltip.ClosePolicy()
                                                    .insidePolicy(true, false)
                                                    .outsidePolicy(true, false), 0)
                                            .activateDelay(800)
                                            .text(getString(R.string.tooltip_search_select_all))
                                            .maxWidth(Utils.dp2px(getActivity(), 250))
                                            .withArrow(true)
                                            .withOverlay(true)
                                            .floatingAnimation(new Tooltip.AnimationBuilder()
                                                    .setDuration(1200)
                                                    .setRadius(4)
                                                    .build())
                                            .withStyleId(R.style.ToolTipLayoutStyle)
                                            .build()
                            ).show();
                        }
                }
            }, 1000);
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter the next query
     * without restyling any chips.
     */
    public List<Long> getSearchLabels() {
        return mSelectedLabels;
    }

    /**
     * Null until the first text change or setSearchQuery call; after a buildQuery run it is never
     * null.
     */
    public String getSearchQuery() {
        return mQuery;
    }
}
