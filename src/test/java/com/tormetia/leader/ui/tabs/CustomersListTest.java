/*
 * Drives the customers and leads tabs through MainActivity under Robolectric: ordering, starring,
 * selection in action mode, moving, hiding and unhiding, converting leads, and bulk SMS. Each test
 * seeds contacts with addContact, then calls launch, which fills the shared main and options
 * fields that tap and the assertions rely on. The names helper waits for the list's loader before
 * reading the visible rows, and row and mode build on it to find a row by name or reach the
 * adapter's action mode.
 */
package com.tormetia.leader.ui.tabs;

import android.Manifest;
import android.app.Application;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.utils.BaseCursorListAdapter;
import com.tormetia.leader.utils.BaseCursorListFragment;
import com.tormetia.leader.utils.FragmentHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.tormetia.leader.ui.EditContactActivityTest.addContact;
import static com.tormetia.leader.ui.EditContactActivityTest.clickDialog;
import static com.tormetia.leader.ui.EditContactActivityTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomersListTest {

    /**
     * The Application returned by start(), which every contact and launch call uses.
     */
    private Application app;
    private MainActivity main;
    /**
     * The toolbar menu, captured by launch once the tab is shown; tap uses it for sort and menu
     * actions.
     */
    private Menu options;

    @Before
    public void setUp() throws Exception {
        app = start();
    }

    /**
     * Returns the first fragment whose class equals tab exactly, so a subclass would not match,
     * and returns null if none is attached.
     */
    private <T extends Fragment> T launch(int navigationId, Class<T> tab) {
        main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Idles a second of main-thread time so the permission prompt is on screen before
        // clickDialog taps it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        clickDialog(BUTTON_POSITIVE); // the first start asks for the app's permissions: the user taps OK
        main.navigate(navigationId);
        ShadowLooper.idleMainLooper();
        options = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f.getClass() == tab) return tab.cast(f);
        return null;
    }

    /** Taps an item of the toolbar's menu, or of the list's action mode. */
    private static void tap(Menu menu, int id) {
        // Flags 0 runs the item's action as a normal tap, and idling lets any work it posts run
        // before the caller asserts.
        menu.performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The names the list shows, top to bottom, once its loader has delivered: "A,B". */
    private static String names(BaseCursorListFragment<?> list) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about three seconds, and then reads the rows even if the
        // loader is still running.
        for (int i = 0; i < 300 && LoaderManager.getInstance(list).hasRunningLoaders(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        RecyclerView view = list.getView().findViewById(R.id.list);
        StringBuilder names = new StringBuilder();
        // Only children attached to the RecyclerView are joined, so an empty list yields "".
        for (int i = 0; i < view.getChildCount(); i++)
            names.append(i > 0 ? "," : "").append(((TextView) view.getChildAt(i).findViewById(R.id.textName)).getText());
        return names.toString();
    }

    private static View row(BaseCursorListFragment<?> list, String name) throws InterruptedException {
        // Looks the name up in the comma-joined names; if the name is absent, indexOf gives -1 and
        // getChildAt returns null.
        return ((RecyclerView) list.getView().findViewById(R.id.list)).getChildAt(java.util.Arrays.asList(names(list).split(",")).indexOf(name));
    }

    private static ActionMode mode(BaseCursorListFragment<?> list) {
        // The fragment's getAdapter is called through reflection, and the adapter supplies the
        // action mode currently started by a selection.
        return ReflectionHelpers.<BaseCursorListAdapter<?>>callInstanceMethod(list, "getAdapter").getActionMode();
    }

    // J03: the customers tab lists the customers in the order chosen in its menu, a starred one on top; a long
    // press selects, a tap adds to the selection, and "Move to leads" moves them to the leads tab
    @Test
    public void j03_customersListOrderStarSelectAndMoveToLeads() throws Exception {
        addContact(app, "Bob", "+12125550101", false);
        addContact(app, "Carl", "+12125550102", false);
        addContact(app, "Alice", "+12125550103", false);
        // The last argument marks this contact as a lead, so the customers tab starts with three
        // rows.
        addContact(app, "Lead", "+12125550104", true);
        CustomersListFragment customers = launch(R.id.navigationCustomers, CustomersListFragment.class);
        // The default order is alphabetical.
        assertEquals("Alice,Bob,Carl", names(customers));
        assertEquals("Customers (3)", main.getSupportActionBar().getTitle().toString());
        // Date-added order gives Alice, Carl, Bob, the reverse of the order they were added, so
        // the newest is first.
        tap(options, R.id.listOrderDateAdded);
        assertEquals("Alice,Carl,Bob", names(customers));
        // Rebuilds the menu before checking that the chosen order is the checked item.
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(options.findItem(R.id.listOrderDateAdded).isChecked());
        row(customers, "Bob").findViewById(R.id.materialFavoriteButton).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Starred Bob moves to the top and the others keep the date-added order.
        assertEquals("Bob,Alice,Carl", names(customers));

        row(customers, "Alice").performLongClick();
        row(customers, "Bob").performClick();
        // The long press starts selection with Alice and the tap adds Bob, giving two.
        assertEquals("2 selected", mode(customers).getTitle().toString());
        tap(mode(customers).getMenu(), R.id.actionMoveToLeads);
        clickDialog(BUTTON_POSITIVE);
        assertEquals("Carl", names(customers));
        main.navigate(R.id.navigationLeads);
        ShadowLooper.idleMainLooper();
        // The original lead plus the moved Alice and Bob make three.
        assertEquals("Leads (3)", main.getSupportActionBar().getTitle().toString());
    }

    // Leads: a missed call shows first until cleared from the menu; a lead is hidden, found in hidden leads and
    // unhidden; then all leads are added as customers
    @Test
    public void leadsClearMissedCallHideUnhideAndAddAsCustomers() throws Exception {
        Customer one = addContact(app, "Lead One", "+12125550101", true);
        addContact(app, "Lead Two", "+12125550102", true);
        DbHelper.getInstance(app).insertEvent(one.getId(), "missedCall", 0, null); // as the call service records it
        LeadsListFragment leads = launch(R.id.navigationLeads, LeadsListFragment.class);
        // Lead Two was added later, so date-added order alone would put it first; Lead One leads
        // here only because of its missed call.
        tap(options, R.id.listOrderDateAdded);
        assertEquals("Lead One,Lead Two", names(leads));
        tap(options, R.id.clearMissedCalls);
        clickDialog(BUTTON_POSITIVE); // asked the first time only
        // With the missed call cleared, plain date-added order returns: Lead Two, then Lead One.
        assertEquals("Lead Two,Lead One", names(leads));

        row(leads, "Lead Two").performLongClick();
        tap(mode(leads).getMenu(), R.id.actionHide);
        clickDialog(BUTTON_POSITIVE);
        assertEquals("Lead One", names(leads));
        tap(options, R.id.hiddenLeads);
        // The hidden-leads screen is another activity, built from the intent the main activity
        // started.
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        HiddenLeadsListFragment hidden = (HiddenLeadsListFragment) host.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Lead Two", names(hidden));
        row(hidden, "Lead Two").performLongClick();
        tap(mode(hidden).getMenu(), R.id.actionUnhide);
        assertEquals("", names(hidden));

        // The unhide ran on another screen, so the leads list is reloaded so that Lead Two is back
        // before select-all.
        leads.reloadData();
        tap(options, R.id.actionSelect);
        tap(mode(leads).getMenu(), R.id.actionSelectAll);
        tap(mode(leads).getMenu(), R.id.actionAddCustomer);
        clickDialog(BUTTON_POSITIVE);
        assertEquals("", names(leads));
        assertEquals("customer", DbHelper.getInstance(app).getCustomer(one.getId()).getStatus());
    }

    // J03 bulk message: the customers selected in action mode get the text typed in the composer by SMS, with the
    // app's credit line on the free plan
    @Test
    public void selectedCustomersMessagedBySms() throws Exception {
        // Granted up front so sending goes ahead without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        addContact(app, "Alice", "+12125550103", false);
        addContact(app, "Bob", "+12125550101", false);
        CustomersListFragment customers = launch(R.id.navigationCustomers, CustomersListFragment.class);
        tap(options, R.id.actionSelect);
        tap(mode(customers).getMenu(), R.id.actionSelectAll);
        tap(mode(customers).getMenu(), R.id.actionMessage);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).setText("Open on Sunday");
        clickDialog(BUTTON_POSITIVE);
        // Only the last message sent is checked.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // Either of the two numbers may be the last one sent, so both are accepted.
        assertTrue(sms.getDestinationAddress().matches("\\+1212555010[13]"));
        // The parts joined back give the typed text, a blank line, and the credit line that Prefs
        // supplies.
        assertEquals("Open on Sunday\n\n" + Prefs.getSmsMultiCreditText(app), String.join("", sms.getParts()));
    }
}
