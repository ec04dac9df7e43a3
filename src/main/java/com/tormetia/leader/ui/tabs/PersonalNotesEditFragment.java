/*
 * Edits a single personal note stored as HTML: either a new note or one loaded by the id in the
 * host activity's intent. onActivityCreated loads the note and fills the text field. save converts
 * the text back with Utils.toHtml and inserts the note when its id is 0, otherwise it updates it.
 * The OK button, back press and the save-changes dialog write only when edited reports a change,
 * and voice input appends recognized speech to the field. The options menu shares the current text
 * or deletes the note after confirmation.
 */
package com.tormetia.leader.ui.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tormetia.leader.R;
import com.tormetia.leader.db.PersonalNote;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.TabBaseFragment;
import com.tormetia.leader.utils.FragmentHostActivity;
import com.tormetia.leader.utils.Utils;

import java.util.HashSet;

public class PersonalNotesEditFragment extends TabBaseFragment implements FragmentHostActivity.HostableFragment
{
    /**
     * Intent extra holding the id of the note to edit; when it is absent, the default -1 selects a
     * new note.
     */
    public static final String NOTE_ID = "noteId";

    /**
     * Request code for the speech recognizer, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_VOICE = 555;

    private EditText mInputNotes;
    /**
     * The note being edited; an id of 0 marks a note not yet inserted, which selects insert in
     * save, the "new" title and the blank-text rule in edited.
     */
    private PersonalNote mPersonalNote;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called to add the share and delete actions.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_personal_note_edit, container, false);
        mInputNotes = view.findViewById(R.id.editTextNotes);

        view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An unchanged note is not written, but the screen closes either way.
                if (edited())
                    save();

                getActivity().finish();
            }
        });

        view.findViewById(R.id.buttonVoice).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_notes));
                startActivityForResult(intent, REQUEST_CODE_VOICE);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The id comes from the host activity's intent and is -1 when the extra is missing.
        long id = getActivity().getIntent().getLongExtra(NOTE_ID, -1L);

        if (id != -1L)
            mPersonalNote = PersonalNote.fromId(getActivity(), id);
        else
            mPersonalNote = new PersonalNote();

        // The title is set only when the host has a support action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            setTitle(getString(mPersonalNote.getId() == 0L ? R.string.title_personal_note_new : R.string.title_personal_note));

        // The stored HTML is rendered into the field, so edited compares against its re-encoded
        // form.
        mInputNotes.setText(Utils.fromHtml(mPersonalNote.textHtml));

        // An empty note gets focus at once so the user can start typing.
        if (TextUtils.isEmpty(mPersonalNote.textHtml))
            mInputNotes.requestFocus();
    }

    @Override
    public boolean onBackPressed()
    {
        // With no change, this returns false so the back press proceeds; otherwise it shows the
        // save or discard dialog, whose choices finish the activity, and returns true.
        if (!edited())
            return false;
        else
        {
            new Utils.DialogAskIfSaveChanges().setOnSaveChanges(new Runnable()
            {
                @Override
                public void run()
                {
                    save();
                    getActivity().finish();
                }
            }).setOnDiscardChanges(new Runnable()
            {
                @Override
                public void run()
                {
                    getActivity().finish();
                }
            }).show(getActivity());
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_VOICE && resultCode == Activity.RESULT_OK)
        {
            // Only the first recognition result is used, and it is appended straight after the
            // existing text with no separator.
            String resultString = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
            mInputNotes.setText(mInputNotes.getText() + resultString);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mInputNotes, InputMethodManager.SHOW_IMPLICIT);

            // Moves the cursor to the end of the text after the append.
            mInputNotes.setSelection(mInputNotes.getText().length());
        }
    }

    private void save()
    {
        Analytics.logEvent(getActivity(), "Personal_Notes_Save");
        Prefs.setUsedFeature(getActivity(), "featurePersonalNotes", 1);
        mPersonalNote.textHtml = Utils.toHtml(getInputNotesText());

        if (mPersonalNote.getId() == 0L)
            mPersonalNote.insert(getActivity());
        else
            mPersonalNote.update(getActivity());
    }

    private boolean edited()
    {
        // A new note counts as edited only when it has text other than whitespace; an existing
        // note compares the HTML of the current text with the stored HTML.
        if (mPersonalNote.getId() == 0L)
            return !TextUtils.isEmpty(getInputNotesText().toString().trim());
        else
            return !TextUtils.equals(Utils.toHtml(getInputNotesText()), mPersonalNote.textHtml);
    }

    private Editable getInputNotesText()
    {
        // Switching the input type and back restarts input on the field before the text is read,
        // and the original type is restored afterwards.
        int inputType = mInputNotes.getInputType();
        mInputNotes.setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Editable editable = mInputNotes.getText();
        mInputNotes.setInputType(inputType);
        return editable;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.options_personal_notes_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // PersonalNote.delete takes a set of ids, so the current note's id is wrapped in a
        // one-element set.
        final HashSet<Long> ids = new HashSet<>();
        ids.add(mPersonalNote.getId());

        switch (item.getItemId())
        {
            case R.id.actionShare:
                // Shares the trimmed plain text, not the stored HTML; all other arguments are
                // null.
                startActivity(Utils.sendDocumentIntent(getActivity(), null, null, null, mInputNotes.getText().toString().trim(), null, null));
                return true;

            case R.id.actionDelete:
                // The confirm button reuses the menu item's title; deleting finishes the activity,
                // and cancel only closes the dialog.
                new AlertDialog.Builder(getActivity()).setIcon(R.drawable.bottom_button_delete).setTitle(getString(R.string.personal_note_delete_prompt)).setNeutralButton(android.R.string.cancel, null).setPositiveButton(item.getTitle(), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PersonalNote.delete(getActivity(), ids);
                        getActivity().finish();
                    }
                }).show();
                return true;
        }

        // Any other menu item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
