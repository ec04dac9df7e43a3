/*
 * Renders the tri-state label list of EditCustomerLabelsActivity. Each LabelWithState becomes
 * either a label row with a checkbox or, when its label id is 0, the add row. Two view types keep
 * each recycled row on its matching layout, so getView only inflates when convertView is null.
 */
package com.tormetia.leader.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Label;

import java.util.ArrayList;

public class EditCustomerLabelsAdapter extends ArrayAdapter<EditCustomerLabelsAdapter.LabelWithState> {

    public static class LabelWithState {
        public Label label;
        public int state; // 0: Unselected, -1: Mixed, 1: Selected

        public LabelWithState() {
        }

        public LabelWithState(Label label, int state) {
            this.label = label;
            this.state = state;
        }
    }

    /**
     * The list itself becomes the ArrayAdapter's backing store, so clear and addAll change the
     * caller's list; getView supplies its own layouts in place of resource 0.
     */
    public EditCustomerLabelsAdapter(Context context, ArrayList<LabelWithState> labelsWithStates) {
        super(context, 0, labelsWithStates);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the add row and type 1 a label row, matching the two layouts inflated in
        // getView.
        return getItem(position).label.getId() != 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LabelWithState labelWithState = getItem(position);

        if (convertView == null) {
            if (labelWithState.label.getId() == 0) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_label_add, parent, false);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_customer_label, parent, false);
            }
        }

        if (labelWithState.label.getId() == 0) {
            TextView textViewLabel = convertView.findViewById(R.id.textView5);
            textViewLabel.setText(labelWithState.label.name);

        } else {
            // Selected and mixed rows share the grey background; a mixed row differs only by its
            // checkbox, which is checked but drawn at 30% opacity.
            convertView.setBackgroundColor(labelWithState.state == 0 ? 0xffffffff : 0xffe9e9e9);

            TextView textViewLabel = convertView.findViewById(R.id.textView);
            labelWithState.label.configureTextView(textViewLabel, false);

            CheckBox checkBox = convertView.findViewById(R.id.checkBox);
            checkBox.setChecked(labelWithState.state != 0);
            checkBox.setAlpha(labelWithState.state == -1 ? 0.3f : 1f);
        }

        return convertView;
    }
}
