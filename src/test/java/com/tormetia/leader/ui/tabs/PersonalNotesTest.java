package com.tormetia.leader.ui.tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.ui.MainViewPagerAdapter;
import com.tormetia.leader.utils.FragmentHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalNotesTest {

    private Context app;
    private ActivityController<FragmentHostActivity> listController;
    private FragmentHostActivity listHost;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        // a new process: no helper left open by an earlier test
        Field f = DbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) ((DbHelper) f.get(null)).close();
        f.set(null, null);
        Prefs.setWelcomeComplete(app, true);
    }

    /** The notes list as the business tab's "Personal notes" row opens it. */
    private void openNotes() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // the first start asks for the app's permissions: the user taps OK
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(0);
        tabs.getChildAt(MainViewPagerAdapter.navigationIdToPosition(R.id.navigationMore)).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.layoutPersonalNotes).performClick();
        listController = Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        listHost = listController.get();
        LabelsTest.settle(listHost);
        list = listHost.findViewById(R.id.list);
    }

    /** Opens the editor that the list started, types the text and taps OK; back on the list. */
    private FragmentHostActivity editor() {
        FragmentHostActivity editor = Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(listHost).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    private void type(FragmentHostActivity editor, String text) {
        ((EditText) editor.findViewById(R.id.editTextNotes)).setText(text);
        editor.findViewById(R.id.buttonOk).performClick();
        assertTrue(editor.isFinishing());
        listController.pause().resume();
        LabelsTest.settle(listHost);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText().toString().replace("\n", "|"));
        }
        return rows;
    }

    static boolean clickActionItem(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickActionItem(((ViewGroup) view).getChildAt(i), id)) return true;
            }
        }
        return false;
    }

    private void newNote(String text) {
        listHost.findViewById(R.id.floatingActionButtonWithText).performClick();
        type(editor(), text);
    }

    // J12: notes are written, edited and deleted from the business tab's personal notes; a blank one is not kept
    @Test
    public void j12_writeEditAndDeleteNotes() {
        openNotes();
        newNote("   ");
        assertEquals(Arrays.asList(), rows());
        newNote("Order paper\nCall the bank");
        newNote("Renew licence");
        assertEquals(Arrays.asList("Renew licence||", "Order paper|Call the bank||"), rows());

        list.getChildAt(1).performClick();
        type(editor(), "Order paper and ink");
        assertEquals(Arrays.asList("Renew licence||", "Order paper and ink||"), rows());

        shadowOf(listHost).clickMenuItem(R.id.actionEdit);
        ShadowLooper.idleMainLooper();
        list.getChildAt(0).performClick();
        assertTrue(clickActionItem(listHost.getWindow().getDecorView(), R.id.actionDelete));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LabelsTest.settle(listHost);
        assertEquals(Arrays.asList("Order paper and ink||"), rows());
    }

    // notes are dragged into a new order; the editor shares the text on screen and deletes its note
    @Test
    public void reorderThenShareAndDeleteFromEditor() {
        openNotes();
        newNote("First");
        newNote("Second");
        shadowOf(listHost).clickMenuItem(R.id.actionEdit);
        ShadowLooper.idleMainLooper();
        LabelsTest.drag(listHost, list, 0, 1.1f);
        assertEquals(Arrays.asList("First||", "Second||"), rows());
        listHost.findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
        ShadowLooper.idleMainLooper();

        list.getChildAt(1).performClick();
        FragmentHostActivity editor = editor();
        ((EditText) editor.findViewById(R.id.editTextNotes)).setText("Second, changed");
        shadowOf(editor).getOptionsMenu().performIdentifierAction(R.id.actionShare, 0);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Second, changed", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(editor).getOptionsMenu().performIdentifierAction(R.id.actionDelete, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        listController.pause().resume();
        LabelsTest.settle(listHost);
        assertEquals(Arrays.asList("First||"), rows());
    }
}
