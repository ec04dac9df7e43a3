/*
 * Shows the user's labels as a reorderable list built from Label.getSelectQuery, and opens a
 * dialog to create, rename, recolor or delete a label. Tapping a row normally opens that label's
 * customers; the Edit menu item starts an action mode in which taps edit instead and rows can be
 * dragged, with each drop written through Label.move. The static editLabel is the one entry point
 * for the dialog, and every caller passes a callback that reloads the list after a save or delete.
 * When features are limited, creating a label past the allowed count opens the upgrade screen
 * instead of the dialog.
 */
package com.tormetia.leader.ui.tabs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.widget.ImageViewCompat;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.UpgradeToProActivity;
import com.tormetia.leader.utils.BaseCursorListAdapter;
import com.tormetia.leader.utils.BaseCursorListFragment;
import com.tormetia.leader.utils.FragmentHostActivity;

/**
 * Rows are LabelsListAdapter.ViewHolder objects whose label field gives the Label behind each row.
 */
public class LabelsListFragment extends BaseCursorListFragment<LabelsListAdapter.ViewHolder> {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.bottom_button_labels);
        setHasOptionsMenu(true);
        setHasFloatingActionButton(true, getString(R.string.button_new_label));
    }

    @Override
    protected String[] buildQuery(Intent intent) {
        return Label.getSelectQuery();
    }

    @Override
    protected BaseCursorListAdapter onCreateAdapter() {
        return new LabelsListAdapter((AppCompatActivity)getActivity());
    }

    /**
     * Moves by display order, not by list position, then reloads the cursor so the rows show the
     * order Label.move stored. Reordering is switched on in onCreateActionMode and off in
     * onDestroyActionMode.
     */
    @Override
    protected boolean moveItem(LabelsListAdapter.ViewHolder from, LabelsListAdapter.ViewHolder to) {
        Label.move(getActivity(), from.label.getDisplayOrder(), to.label.getDisplayOrder());

        reloadData();
        return true;
    }

    @Override
    protected void onFloatingButtonClick() {
        // A null label makes editLabel create a new label rather than edit one.
        editLabel(getActivity(), null, new OnEditLabelCompleted() {
            @Override
            public void onEditLabelCompleted(Label label) {
                reloadData();
            }
        });
    }

    @Override
    public void onItemClicked(LabelsListAdapter.ViewHolder holder, boolean inActionMode) {
        // Outside action mode a tap opens CustomersOfLabelListFragment, with the label's id passed
        // as the "labelId" extra.
        if (!inActionMode) {
            Intent intent = FragmentHostActivity.getStartIntent(getActivity(), CustomersOfLabelListFragment.class);
            intent.putExtra("labelId", holder.label.getId());
            startActivity(intent);
        }
        else {
            // Inside action mode a tap edits the label, and a save or delete also ends the action
            // mode.
            editLabel(getActivity(), holder.label, new OnEditLabelCompleted() {
                @Override
                public void onEditLabelCompleted(Label label) {
                    endActionMode();
                    reloadData();
                }
            });
        }
    }

    @Override
    public boolean onItemLongClicked(LabelsListAdapter.ViewHolder holder) {
        // A long press opens the editor at once without entering action mode; returning true
        // consumes the press.
        editLabel(getActivity(), holder.label, new OnEditLabelCompleted() {
            @Override
            public void onEditLabelCompleted(Label label) {
                reloadData();
            }
        });

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.options_labels_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionEdit: {
                // The edit mode is where taps edit and rows can be reordered.
                startActionMode();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        mode.setTitle(R.string.menu_edit_labels);

        // Every item in the action-mode menu is hidden, including any the base class added, so the
        // mode only shows its title.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        setCanReorderItems(true);

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        setCanReorderItems(false);
    }

    /**
     * A null label means create, otherwise the given label is edited in place; the callback may be
     * null. The limit check runs only for creation: with features limited, a maximum of 3 and 3
     * labels already stored, it opens UpgradeToProActivity with reasonCode "Labels" and shows no
     * dialog. Editing an existing label is never blocked.
     */
    public static void editLabel(final Activity activity, final Label label, final OnEditLabelCompleted onEditLabelCompleted) {
        if (label == null &&
                Prefs.getShouldLimitFeatures(activity) &&
                Label.getLabels(activity).size() >= Prefs.getFeatureMaxUse(activity, "featureLabels")) {
            Intent intent = new Intent(activity, UpgradeToProActivity.class);
            intent.putExtra("reasonCode", "Labels");
            activity.startActivity(intent);
            return;
        }

        // The root is null because the AlertDialog supplies the parent view through setView.
        View view = LayoutInflater.from(activity).inflate(R.layout.label_edit, null);

        final EditText editText = view.findViewById(R.id.editText);
        if (label != null) {
            editText.setText(label.name);
            // Puts the cursor after the existing name so the user can keep typing.
            editText.setSelection(label.name.length());
        }
        editText.requestFocus();

        // background / foreground color pairs
        final int[][] colors = new int[][] {
                {0xff000000, 0xffffffff},
                {0xffe6194b, 0xffffffff},
                {0xff3cb44b, 0xffffffff},
                {0xffffe119, 0xff000000},
                {0xff0082c8, 0xffffffff},
                {0xfff58231, 0xffffffff},
                {0xff911eb4, 0xffffffff},
                {0xfff032e6, 0xffffffff},
                {0xffd2f53c, 0xff000000},
                {0xfffabebe, 0xff000000},
                {0xff008080, 0xffffffff},
                {0xffe6beff, 0xff000000},
                {0xffaa6e28, 0xffffffff},
                {0xff800000, 0xffffffff},
                {0xff808000, 0xffffffff},
                {0xffffd8b1, 0xff000000},
                {0xff000080, 0xffffffff},
                {0xffa0a0a0, 0xffffffff},
        };

        // Swatch i shows row i of colors, so the two arrays must keep the same length and order;
        // the loops index colors by the swatch index.
        final View[] colorViews = new View[] {
                view.findViewById(R.id.color1),
                view.findViewById(R.id.color2),
                view.findViewById(R.id.color3),
                view.findViewById(R.id.color4),
                view.findViewById(R.id.color5),
                view.findViewById(R.id.color6),
                view.findViewById(R.id.color7),
                view.findViewById(R.id.color8),
                view.findViewById(R.id.color9),
                view.findViewById(R.id.color10),
                view.findViewById(R.id.color11),
                view.findViewById(R.id.color12),
                view.findViewById(R.id.color13),
                view.findViewById(R.id.color14),
                view.findViewById(R.id.color15),
                view.findViewById(R.id.color16),
                view.findViewById(R.id.color17),
                view.findViewById(R.id.color18),
        };

        // The visible checkmark is the only record of the chosen color: a click hides every
        // checkmark and then shows the clicked swatch's, and the OK handler reads the choice back
        // from visibility.
        View.OnClickListener colorClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (View colorView : colorViews) {
                    ImageView checkmark = colorView.findViewById(R.id.imageViewCheckmark);
                    checkmark.setVisibility(View.GONE);
                }

                ImageView checkmark = v.findViewById(R.id.imageViewCheckmark);
                checkmark.setVisibility(View.VISIBLE);
            }
        };

        for (int i = 0; i < colorViews.length; i++) {
            View colorView = colorViews[i];
            colorView.setOnClickListener(colorClickHandler);

            ImageView colorImageView = colorView.findViewById(R.id.imageViewColor);
            // The pair's first value tints the swatch and the second tints its checkmark, so the
            // mark uses the contrasting color.
            ImageViewCompat.setImageTintList(colorImageView, ColorStateList.valueOf(colors[i][0]));

            ImageView checkImageView = colorView.findViewById(R.id.imageViewCheckmark);
            ImageViewCompat.setImageTintList(checkImageView, ColorStateList.valueOf(colors[i][1]));

            if (label != null) {
                // Only a swatch whose background exactly equals the stored color_bg is checked; a
                // color not in the table leaves no swatch checked.
                checkImageView.setVisibility(colors[i][0] == label.color_bg ? View.VISIBLE : View.GONE);
            }
            else {
                // New labels start with the first pair selected.
                checkImageView.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            }
        }

        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String labelName = editText.getText().toString().trim();
                        // A blank or whitespace-only name closes the dialog without saving and
                        // without calling the callback.
                        if (TextUtils.isEmpty(labelName)) {
                            return;
                        }

                        // Stays -1 only if no checkmark is visible, which happens when an edited
                        // label's color is not in the table and the user picked none.
                        int selected = -1;
                        for (int i = 0; i < colorViews.length; i++) {
                            View colorView = colorViews[i];
                            View checkView = colorView.findViewById(R.id.imageViewCheckmark);
                            if (checkView.getVisibility() == View.VISIBLE) {
                                selected = i;
                                break;
                            }
                        }

                        Label theLabel;
                        if (label != null) {
                            theLabel = label;
                            theLabel.name = labelName;
                            // With no selection the label keeps its old colors and only the name
                            // changes.
                            if (selected > -1) {
                                theLabel.color_bg = colors[selected][0];
                                theLabel.color_fg = colors[selected][1];
                            }
                            theLabel.update(activity);
                        }
                        else {
                            int colorIndex = selected;
                            // A new label with no selection falls back to the first color pair.
                            if (colorIndex == -1) {
                                colorIndex = 0;
                            }

                            theLabel = new Label(labelName, colors[colorIndex][0], colors[colorIndex][1]);
                            theLabel.insert(activity);
                        }

                        Analytics.logEvent(activity, "Labels_Save");

                        if (onEditLabelCompleted != null) {
                            // The callback gets the saved Label: the edited object itself, or the
                            // newly inserted one.
                            onEditLabelCompleted.onEditLabelCompleted(theLabel);
                        }
                    }
                })
                .setNeutralButton(android.R.string.cancel, null);

        if (label != null) {
            // Delete is offered only for existing labels and asks for confirmation in a second
            // dialog, whose title includes the label's name.
            b.setNegativeButton(R.string.label_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.label_delete_title, label.name))
                            .setMessage(R.string.label_delete_message)
                            .setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Label.delete(activity, label.getId());
                                    if (onEditLabelCompleted != null) {
                                        // After deletion the callback still receives the
                                        // now-deleted Label object, so callers should only use it
                                        // as a signal to reload.
                                        onEditLabelCompleted.onEditLabelCompleted(label);
                                    }
                                }
                            })
                            .setNeutralButton(android.R.string.cancel, null)
                            .show();
                }
            });
        }

        AlertDialog dialog = b.create();
        // Opens the soft keyboard with the dialog, because the name field already has focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Called after a label is saved or deleted in editLabel; never called on cancel, on a blank
     * name or when the upgrade screen is shown.
     */
    public interface OnEditLabelCompleted {
        void onEditLabelCompleted(Label label);
    }
}
