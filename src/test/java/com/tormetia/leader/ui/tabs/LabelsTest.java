/*
 * Holds the J07 labels test together with static helpers that the other tab tests share.
 * newProcess resets the DbHelper singleton and marks onboarding done. startOnTab launches
 * MainActivity from the launcher intent, accepts its permission prompt and taps a tab. next builds
 * the activity that was started last, and settle waits until all list loaders have finished. The
 * J07 test makes, assigns, renames, drags and deletes a label on the labels tab, using private
 * helpers that read the rows of the list field set by openLabelsTab.
 */
package com.tormetia.leader.ui.tabs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.EditCustomerLabelsActivity;
import com.tormetia.leader.ui.EditCustomerLabelsAdapter;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.ui.MainViewPagerAdapter;
import com.tormetia.leader.ui.ManageCustomerActivity;
import com.tormetia.leader.ui.UpgradeToProActivity;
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

/** J07, and the steps the data jobs' tests share. */
@RunWith(RobolectricTestRunner.class)
public class LabelsTest {

    /** A new process: the manifest's providers, no database helper left open by an earlier test, onboarding done. */
    public static Application newProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
        // The static instance field is reached by reflection; any open helper is closed and the
        // field set to null so that the next getInstance builds a new helper over this test's
        // data.
        Field f = DbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) ((DbHelper) f.get(null)).close();
        f.set(null, null);
        // Marks onboarding as done, so launching goes past the welcome flow.
        Prefs.setWelcomeComplete(app, true);
        return app;
    }

    /** Starts the app from the launcher, taps OK on its permissions prompt, then taps the tab. */
    public static ActivityController<MainActivity> startOnTab(int navigationId) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Idles a second so the permission prompt has been shown before its positive button is
        // tapped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The tab buttons are the children of the navigation view's first child, indexed by the
        // position that MainViewPagerAdapter maps the id to.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.get().findViewById(R.id.navigation)).getChildAt(0);
        tabs.getChildAt(MainViewPagerAdapter.navigationIdToPosition(navigationId)).performClick();
        settle(main.get());
        return main;
    }

    /** Opens the screen that the activity started last. */
    public static <T extends FragmentActivity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the started queue, so each call to next
        // opens a different screen.
        T next = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        settle(next);
        return next;
    }

    /** Idles the main thread until the activity's lists have their rows from the loader threads. */
    public static void settle(FragmentActivity activity) {
        // Up to 1000 rounds with a 10 ms real-time sleep each, about ten seconds, before failing;
        // both the activity's loaders and every attached fragment's loaders are checked.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            boolean loading = LoaderManager.getInstance(activity).hasRunningLoaders();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                loading |= LoaderManager.getInstance(f).hasRunningLoaders();
            }
            if (!loading) return;
            // A real-time sleep, so loader threads get time to deliver while the main looper is
            // not being idled.
            SystemClock.sleep(10);
        }
        throw new AssertionError("lists still loading");
    }

    /**
     * The latest dialog must be an androidx AlertDialog, or the cast fails.
     */
    public static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void dialogItem(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Matches with isInstance, so a subclass of cls is also found; returns the first match in the
     * fragment manager's order.
     */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    /** Holds a row's handle, drags it down by the given number of rows and lets go. */
    static void drag(FragmentActivity activity, RecyclerView list, int position, float rows) {
        View row = list.getChildAt(position);
        // x is half the handle's width in from the row's right edge, which is where the handle is
        // measured from; y is the row's vertical middle.
        float x = row.getWidth() - row.findViewById(R.id.reorderView).getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The drag is cut into 20 moves; for example, 2.5 rows of 100 px give steps of 12.5 px and
        // 250 px in all.
        float step = rows * row.getHeight() / 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The press is held 300 ms before the first move, and the moves are then timed 20 ms
        // apart, up to t+700, with the release at t+800.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 + i * 20, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // Settles after each move so that any loading set off by the reorder finishes before
            // the next event.
            settle(activity);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y + 20 * step, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private Context app;
    private DbHelper db;
    /**
     * Set by openLabelsTab and used to pause and resume the main activity so that the label counts
     * are read again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private LabelsListFragment tab;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = newProcess();
        db = DbHelper.getInstance(app);
    }

    private void openLabelsTab() {
        controller = startOnTab(R.id.navigationLabels);
        main = controller.get();
        tab = fragment(main, LabelsListFragment.class);
        list = tab.getView().findViewById(R.id.list);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.textView)).getText() + " " + ((TextView) row.findViewById(R.id.textView14)).getText());
        }
        return rows;
    }

    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches on the name followed by a space, so "Export" cannot match a label whose name
            // only begins with those letters.
            if (rows().get(i).startsWith(name + " ")) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** Types the name in the label dialog, taps a colour and OK. */
    private void labelDialog(String name, int colorViewId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(colorViewId).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        settle(main);
    }

    private void newLabel(String name) {
        // The floating button opens the label dialog, and every new label gets the colour color3.
        tab.getView().findViewById(R.id.floatingActionButtonWithText).performClick();
        ShadowLooper.idleMainLooper();
        labelDialog(name, R.id.color3);
    }

    // J07: a new label is set on two customers, counted, opens its customers, is renamed and recoloured, dragged
    // into place in edit mode and deleted, which takes it off the customers; a blank name saves nothing, and on
    // the free plan the eighth label opens the upgrade screen instead
    @Test
    public void j07_labelMadeSetCountedRenamedReorderedDeleted() {
        Customer dana = db.addCustomer("manual", "customer", "Dana", "");
        long avi = db.addCustomer("manual", "customer", "Avi", "").getId();
        openLabelsTab();
        newLabel("Wholesale");
        // Opens the label picker for both customers together.
        ManageCustomerActivity.editLabels(main, new long[]{dana.getId(), avi});
        EditCustomerLabelsActivity screen = next(main, EditCustomerLabelsActivity.class);
        ListView labels = screen.findViewById(R.id.listView);
        assertEquals("Wholesale", ((EditCustomerLabelsAdapter.LabelWithState) labels.getAdapter().getItem(0)).label.name);
        // Ticks Wholesale for the chosen customers.
        labels.performItemClick(labels.getAdapter().getView(0, null, labels), 0, 0);
        ((ViewGroup) ((ViewGroup) labels.getParent()).getChildAt(1)).getChildAt(1).performClick();
        // The counts are read again on resume, so the row shows both customers.
        controller.pause().resume();
        settle(main);
        assertEquals("Wholesale 2 customers", rows().get(0));

        row("Wholesale").performClick();
        FragmentHostActivity host = next(main, FragmentHostActivity.class);
        // The label's screen lists the two customers it was set on.
        assertEquals(2, fragment(host, CustomersOfLabelListFragment.class).getItemsCount());
        assertEquals("Wholesale (2)", host.getSupportActionBar().getTitle());

        row("Wholesale").performLongClick();
        labelDialog("Export", R.id.color5);
        // The first label's stored background is this ARGB value after color5 was picked.
        assertEquals(0xff0082c8, Label.getLabels(app).get(0).color_bg);
        // The rename reaches the customer's labels, since the label itself changed and was not
        // copied.
        assertEquals("Export", dana.getLabels(app).get(0).name);

        shadowOf(main).clickMenuItem(R.id.actionEdit);
        ShadowLooper.idleMainLooper();
        // Drag handles work in edit mode; dragging 2.5 rows from position 0 leaves the label at
        // index 2.
        drag(main, list, 0, 2.5f);
        assertEquals("Export 2 customers", rows().get(2));
        row("Export").performClick();
        // In edit mode the tap brings up dialogs, which are answered negative and then positive;
        // the label is deleted afterwards.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        // The five other labels remain in this order, each with no customers.
        assertEquals(Arrays.asList("VIP 0 customers", "Urgent 0 customers", "Paid 0 customers", "Supplier 0 customers", "Follow up 0 customers"), rows());
        assertTrue(dana.getLabels(app).isEmpty());

        // The blank name saves nothing, so 5 + "Six" + "Seven" gives 7.
        for (String name : new String[]{" ", "Six", "Seven"}) newLabel(name);
        assertEquals(7, list.getAdapter().getItemCount());
        tab.getView().findViewById(R.id.floatingActionButtonWithText).performClick();
        // On the free plan the eighth label opens the upgrade screen instead of the dialog.
        assertEquals(UpgradeToProActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After the lifetime purchase is recorded, the eighth label is allowed.
        Prefs.setPurchased(app, "pro_lifetime", System.currentTimeMillis());
        newLabel("Eight");
        assertEquals(8, list.getAdapter().getItemCount());
    }
}
