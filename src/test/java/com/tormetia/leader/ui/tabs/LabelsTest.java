package com.tormetia.leader.ui.tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class LabelsTest {

    private Context app;
    private DbHelper db;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private LabelsListFragment tab;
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
        db = DbHelper.getInstance(app);
        Prefs.setWelcomeComplete(app, true);
    }

    private void openLabelsTab() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = controller.get();
        // the first start asks for the app's permissions: the user taps OK
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(0);
        tabs.getChildAt(MainViewPagerAdapter.navigationIdToPosition(R.id.navigationLabels)).performClick();
        settle(main);
        tab = fragment(main, LabelsListFragment.class);
        list = tab.getView().findViewById(R.id.list);
    }

    /** Idles the main thread until the lists of the activity have their data from the loader threads. */
    static void settle(FragmentActivity activity) {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            boolean loading = false;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                loading |= LoaderManager.getInstance(f).hasRunningLoaders();
            }
            if (!loading) return;
            SystemClock.sleep(10);
        }
        throw new AssertionError("lists still loading");
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.textView)).getText() + " " + ((TextView) row.findViewById(R.id.textView14)).getText());
        }
        return names;
    }

    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** Fills the label dialog that is showing and taps OK. */
    private void fillLabelDialog(String name, int colorViewId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        if (colorViewId != 0) dialog.findViewById(colorViewId).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
    }

    private void newLabel(String name) {
        tab.getView().findViewById(R.id.floatingActionButtonWithText).performClick();
        ShadowLooper.idleMainLooper();
        fillLabelDialog(name, R.id.color3);
    }

    private EditCustomerLabelsActivity editLabelsOf(long... customerIds) {
        ManageCustomerActivity.editLabels(main, customerIds);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(EditCustomerLabelsActivity.class, intent).setup().get();
    }

    private static void tapLabel(EditCustomerLabelsActivity screen, String name) {
        ListView listView = screen.findViewById(R.id.listView);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (name.equals(((EditCustomerLabelsAdapter.LabelWithState) listView.getAdapter().getItem(i)).label.name)) {
                listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, i);
                return;
            }
        }
        throw new AssertionError("no label " + name);
    }

    static boolean clickText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Holds a row's handle, then drags it down by the given number of rows and lets go. */
    static void drag(FragmentActivity activity, RecyclerView list, int position, float rows) {
        View row = list.getChildAt(position);
        View handle = row.findViewById(R.id.reorderView);
        float x = row.getWidth() - handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float step = rows * row.getHeight() / 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 + i * 20, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            settle(activity);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y + 20 * step, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    // J07: a new label, set on two customers, shows its count and opens the list of its customers
    @Test
    public void j07_newLabelOnTwoCustomersShowsCountAndItsCustomers() {
        long dana = db.addCustomer("manual", "customer", "Dana", "").getId();
        long avi = db.addCustomer("manual", "customer", "Avi", "").getId();
        openLabelsTab();
        assertEquals(5, list.getAdapter().getItemCount());
        newLabel("Wholesale");
        assertEquals("Wholesale 0 customers", rows().get(0));

        EditCustomerLabelsActivity screen = editLabelsOf(dana, avi);
        tapLabel(screen, "Wholesale");
        clickText(screen.getWindow().getDecorView(), app.getString(android.R.string.ok));
        assertTrue(screen.isFinishing());
        controller.pause().resume();
        settle(main);
        assertEquals("Wholesale 2 customers", rows().get(0));

        row("Wholesale").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        settle(host);
        CustomersOfLabelListFragment customers = fragment(host, CustomersOfLabelListFragment.class);
        assertEquals(2, customers.getItemsCount());
        assertEquals("Wholesale (2)", host.getSupportActionBar().getTitle());
    }

    // rename and recolour by a long press, then delete with its confirmation: the customers lose the label
    @Test
    public void longPressRenamesRecoloursAndDeletes() {
        Customer dana = db.addCustomer("manual", "customer", "Dana", "");
        openLabelsTab();
        EditCustomerLabelsActivity screen = editLabelsOf(dana.getId());
        tapLabel(screen, "VIP");
        clickText(screen.getWindow().getDecorView(), app.getString(android.R.string.ok));

        row("VIP").performLongClick();
        fillLabelDialog("Gold", R.id.color5);
        assertEquals("Gold", Label.getLabels(app).get(0).name);
        assertEquals(0xff0082c8, Label.getLabels(app).get(0).color_bg);
        assertEquals("Gold", dana.getLabels(app).get(0).name);

        row("Gold").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
        assertEquals(Arrays.asList("Urgent 0 customers", "Paid 0 customers", "Supplier 0 customers", "Follow up 0 customers"), rows());
        assertTrue(dana.getLabels(app).isEmpty());
    }

    // in edit mode a label is dragged by its handle to a new place, and the order is kept
    @Test
    public void editModeDragReordersLabels() {
        openLabelsTab();
        shadowOf(main).clickMenuItem(R.id.actionEdit);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.reorderView).getVisibility());
        drag(main, list, 0, 2.5f);
        List<String> names = new ArrayList<>();
        for (Label label : Label.getLabels(app)) names.add(label.name + label.getDisplayOrder());
        assertEquals(Arrays.asList("Urgent0", "Paid1", "VIP2", "Supplier3", "Follow up4"), names);
    }

    // free plan: a blank name saves nothing; past the label limit the upgrade screen opens instead; paid, no limit
    @Test
    public void freePlanLimitsLabels() {
        openLabelsTab();
        newLabel("   ");
        assertEquals(5, Label.getLabels(app).size());
        newLabel("Six");
        newLabel("Seven");
        assertEquals(7, list.getAdapter().getItemCount());
        tab.getView().findViewById(R.id.floatingActionButtonWithText).performClick();
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeToProActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("Labels", upgrade.getStringExtra("reasonCode"));

        Prefs.setPurchased(app, "pro_lifetime", System.currentTimeMillis());
        newLabel("Eight");
        assertEquals(8, list.getAdapter().getItemCount());
    }

    // several customers: a label some of them have is mixed; a tap cycles it, and mixed leaves each as it was
    @Test
    public void labelsOfSeveralCustomersKeepMixedState() {
        Customer dana = db.addCustomer("manual", "customer", "Dana", "");
        Customer avi = db.addCustomer("manual", "customer", "Avi", "");
        openLabelsTab();
        EditCustomerLabelsActivity screen = editLabelsOf(dana.getId());
        tapLabel(screen, "VIP");
        clickText(screen.getWindow().getDecorView(), app.getString(android.R.string.ok));

        screen = editLabelsOf(dana.getId(), avi.getId());
        ListView listView = screen.findViewById(R.id.listView);
        EditCustomerLabelsAdapter.LabelWithState vip = (EditCustomerLabelsAdapter.LabelWithState) listView.getItemAtPosition(0);
        assertEquals(-1, vip.state);
        tapLabel(screen, "VIP");
        assertEquals(0, vip.state);
        tapLabel(screen, "VIP");
        assertEquals(1, vip.state);
        tapLabel(screen, "VIP");
        assertEquals(-1, vip.state);
        tapLabel(screen, "Paid");
        clickText(screen.getWindow().getDecorView(), app.getString(android.R.string.ok));
        assertEquals(Arrays.asList(Label.getLabels(app).get(0), Label.getLabels(app).get(2)), dana.getLabels(app));
        assertEquals(Arrays.asList(Label.getLabels(app).get(2)), avi.getLabels(app));
    }
}
