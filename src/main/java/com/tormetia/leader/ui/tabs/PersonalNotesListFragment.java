/*
 * Shows the personal notes list, with its query taken from PersonalNote and its rows drawn by
 * PersonalNotesListAdapter. The floating button opens the edit fragment in a host activity for a
 * new note, and a plain item click opens it with that note's id. The Edit option starts an action
 * mode that hides the menu items already present, adds this list's action menu and turns on
 * reordering; ending the action mode turns reordering off again. Moving an item and deleting the
 * checked items both write through PersonalNote and then reload the list from the database.
 */
package com.tormetia.leader.ui.tabs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.tormetia.leader.R;
import com.tormetia.leader.db.PersonalNote;
import com.tormetia.leader.utils.BaseCursorListAdapter;
import com.tormetia.leader.utils.BaseCursorListFragment;
import com.tormetia.leader.utils.FragmentHostActivity;

public class PersonalNotesListFragment extends BaseCursorListFragment<PersonalNotesListAdapter.ViewHolder> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle (R.string.title_personal_notes);
        setHasOptionsMenu(true);

        setHasFloatingActionButton(true, getString(R.string.button_new_personal_note));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setNoDataImageResource(R.drawable.personal_note);
        setNoDataTitle(getString(R.string.fragment_personal_notes_no_data_title));
        setNoDataSubtitle(getString(R.string.fragment_personal_notes_no_data_message));
    }

    @Override
    protected String[] buildQuery(Intent intent) {
        return PersonalNote.getSelectQuery();
    }

    @Override
    protected BaseCursorListAdapter onCreateAdapter() {
        return new PersonalNotesListAdapter((AppCompatActivity) getActivity());
    }

    @Override
    protected boolean moveItem (PersonalNotesListAdapter.ViewHolder fromHolder, PersonalNotesListAdapter.ViewHolder toHolder) {
        // Display orders are passed, not list positions. The list is reloaded instead of being
        // moved in place, so what is shown is always the order the database now holds.
        PersonalNote.move(getActivity(), fromHolder.personalNote.getDisplayOrder(), toHolder.personalNote.getDisplayOrder());
        reloadData();
        return true;
    }

    @Override
    protected void onFloatingButtonClick() {
        startActivity(FragmentHostActivity.getStartIntent(getActivity(), PersonalNotesEditFragment.class));
    }

    @Override
    public void onItemClicked(PersonalNotesListAdapter.ViewHolder holder, boolean isInActionMode) {
        // Clicks in action mode go to the base class. Other clicks open the editor for that note.
        if (isInActionMode == true)
            super.onItemClicked (holder, isInActionMode);
        else {
            // The adapter's item id travels as "noteId"; the floating button sends no id, which is
            // how the editor is reached for a new note.
            Intent intent = FragmentHostActivity.getStartIntent(getActivity(), PersonalNotesEditFragment.class);
            intent.putExtra("noteId", holder.getItemId());
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.options_personal_notes_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // onCreateActionMode sets up the reorder menu only when
            // getActionModeStartedForMenuItem returns null.
            case R.id.actionEdit:
                startActionMode();
                return (true);
            default:
                return (super.onOptionsItemSelected(item));
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);

        // Every item already in the menu is hidden, including any the base call just added, before
        // this list's own action menu is inflated and dragging is enabled.
        if (getActionModeStartedForMenuItem() == null) {
            for (int i = 0; i < menu.size(); i++)
                menu.getItem(i).setVisible(false);

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mode_personal_notes_list, menu);

            setCanReorderItems(true);
        }

        return (true);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The base class gets the first chance at the click; with no rows checked there is nothing
        // to delete, so the click is reported as unhandled.
        if (super.onActionItemClicked(mode, item))
            return (true);
        else if (getCheckedItemsCount() == 0)
            return (false);
        else {
            switch (item.getItemId()) {
                case R.id.actionDelete: {
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

                    b.setIcon(R.drawable.bottom_button_delete);
                    // The prompt is formatted with the checked count, so three selected notes give
                    // a count of 3 in the title.
                    b.setTitle(getString(R.string.personal_notes_delete_prompt, getCheckedItemsCount()));

                    // Cancel has no listener, so it only closes the dialog and leaves action mode
                    // and the selection as they were.
                    b.setNeutralButton(android.R.string.cancel, null);

                    b.setPositiveButton(item.getTitle(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion happens only on confirmation, using the ids checked at that
                            // moment; the reload comes before ending action mode.
                            PersonalNote.delete(getActivity(), getCheckedItemsIds());
                            reloadData();
                            endActionMode();
                        }
                    });

                    b.show();
                }
                // True is returned as soon as the dialog is shown, before the user has answered
                // it.
                return true;
            }
        }

        // Any action item other than delete ends up here.
        return (false);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);

        // This undoes the setCanReorderItems(true) from onCreateActionMode, so rows cannot be
        // dragged outside action mode.
        setCanReorderItems(false);
    }
}
