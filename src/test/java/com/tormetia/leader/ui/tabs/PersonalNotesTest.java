/*
 * Robolectric test of personal notes opened from the business tab. It writes notes through the
 * editor activity and checks the order of the rows, then edits a row and reorders rows by dragging
 * in edit mode. It also shares and deletes a note from the editor's menu. A second test checks at
 * model level that an inserted note keeps its row id for a later update. The notes controller and
 * list fields are set in the main test before write or rows use them.
 */
package com.tormetia.leader.ui.tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.PersonalNote;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.utils.FragmentHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalNotesTest {

    private ActivityController<FragmentHostActivity> notes;
    private RecyclerView list;

    /** In the editor the list opened: types the text and taps OK; back on the list. */
    private void write(String text) {
        // Each write expects the editor started by the last tap on the list. It closes the editor
        // with OK and asserts that it finished, then pauses, resumes and settles the list so it
        // shows the saved state before rows are read.
        FragmentHostActivity editor = LabelsTest.next(notes.get(), FragmentHostActivity.class);
        ((EditText) editor.findViewById(R.id.editTextNotes)).setText(text);
        editor.findViewById(R.id.buttonOk).performClick();
        assertTrue(editor.isFinishing());
        notes.pause().resume();
        LabelsTest.settle(notes.get());
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows come from the laid-out children, trimmed, so only rows on screen count, and
            // child 0 is the top row.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText().toString().trim());
        }
        return rows;
    }

    // J12: personal notes from the business tab: a blank one is not kept, new ones go on top, a note is edited,
    // dragged into place in edit mode, shared with the text on screen and deleted
    @Test
    public void j12_personalNotesWrittenEditedReorderedSharedDeleted() throws Exception {
        LabelsTest.newProcess();
        MainActivity main = LabelsTest.startOnTab(R.id.navigationMore).get();
        main.findViewById(R.id.layoutPersonalNotes).performClick();
        notes = Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        list = notes.get().findViewById(R.id.list);
        // Of the three adds, the blank one is not kept. New notes go on top, so the last one
        // written comes first in the expected list.
        for (String text : new String[]{"  ", "Order paper\nCall the bank", "Renew licence"}) {
            notes.get().findViewById(R.id.floatingActionButtonWithText).performClick();
            write(text);
        }
        assertEquals(Arrays.asList("Renew licence", "Order paper\nCall the bank"), rows());
        // Child 1 is the older two-line note, which this edit replaces with "Order ink".
        list.getChildAt(1).performClick();
        write("Order ink");

        shadowOf(notes.get()).clickMenuItem(R.id.actionEdit);
        ShadowLooper.idleMainLooper();
        // LabelsTest.drag moves row 0, and the two rows swap places, as the assertion below
        // checks.
        LabelsTest.drag(notes.get(), list, 0, 1.1f);
        assertEquals(Arrays.asList("Order ink", "Renew licence"), rows());
        notes.get().findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();

        // After the swap, child 1 is "Renew licence". Its text is changed without tapping OK, so
        // the share must carry the text on screen, not the saved text.
        list.getChildAt(1).performClick();
        FragmentHostActivity editor = LabelsTest.next(notes.get(), FragmentHostActivity.class);
        ((EditText) editor.findViewById(R.id.editTextNotes)).setText("Renew licence by May");
        shadowOf(editor).getOptionsMenu().performIdentifierAction(R.id.actionShare, 0);
        Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Renew licence by May", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(editor).getOptionsMenu().performIdentifierAction(R.id.actionDelete, 0);
        // Confirming the delete dialog finishes the editor, and after the reload only one note
        // remains.
        LabelsTest.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        notes.pause().resume();
        LabelsTest.settle(notes.get());
        assertEquals(Arrays.asList("Order ink"), rows());
    }

    // A new note gets the id of its row, so a later edit of it changes that note
    @Test
    public void newNoteGetsItsRowId() throws Exception {
        Context app = LabelsTest.newProcess();
        PersonalNote note = new PersonalNote();
        note.textHtml = "Order paper";
        note.insert(app);
        note.textHtml = "Order ink";
        // The update reaches the stored note only if insert has set this object's id to the new
        // row's id.
        note.update(app);
        assertEquals("Order ink", PersonalNote.fromId(app, note.getId()).textHtml);
    }
}
