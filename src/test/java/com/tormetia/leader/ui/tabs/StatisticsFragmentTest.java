package com.tormetia.leader.ui.tabs;

import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.utils.FragmentHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsFragmentTest {

    private DbHelper db;
    private FragmentHostActivity stats;

    private Customer calls(String name, String... calls) throws InterruptedException {
        Customer customer = db.addCustomer("manual", "customer", name, "");
        for (String call : calls) {
            db.insertEvent(customer.getId(), call, 60000, null);
            Thread.sleep(2); // the next call is later: events are stamped with the clock's milliseconds
        }
        return customer;
    }

    /** The texts of: calls this month, open deals, closed deals, unhandled missed calls, returned missed calls. */
    private String counts() {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        String counts = "";
        for (int id : new int[]{R.id.textViewTotalLeads, R.id.textViewOpenDeals, R.id.textViewClosedDeals, R.id.textViewUnhandledCalls, R.id.textViewMissedCalls}) {
            counts += ((TextView) stats.findViewById(id)).getText() + " ";
        }
        return counts.trim();
    }

    // J14: the statistics of the business tab count this month's calls, open and closed deals and missed calls,
    // move the two gauges, and follow a call made while they show
    @Test
    public void j14_statisticsCountCallsAndDeals() throws Exception {
        Context app = LabelsTest.newProcess();
        db = DbHelper.getInstance(app);
        // the counts run in an AsyncTask: at once here
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        calls("Dana", DbHelper.EVENT_TYPE_INCOMING_CALL);
        calls("Avi", DbHelper.EVENT_TYPE_INCOMING_CALL).setIsArchived(app, true, true);
        calls("Ron", DbHelper.EVENT_TYPE_MISSED_CALL, DbHelper.EVENT_TYPE_OUTGOING_CALL);
        calls("Eli", DbHelper.EVENT_TYPE_MISSED_CALL);
        MainActivity main = LabelsTest.startOnTab(R.id.navigationMore).get();
        main.findViewById(R.id.layoutStats).performClick();
        stats = LabelsTest.next(main, FragmentHostActivity.class);
        assertEquals("3 2 1 1 1", counts());

        calls("Noa", DbHelper.EVENT_TYPE_OUTGOING_CALL);
        assertEquals("4 3 1 1 1", counts());
    }

    // The statistics left within half a second of showing (a quick switch) no longer get counts
    @Test
    public void statisticsLeftAtOnceStopListening() throws Exception {
        db = DbHelper.getInstance(LabelsTest.newProcess());
        MainActivity main = LabelsTest.startOnTab(R.id.navigationMore).get();
        main.findViewById(R.id.layoutStats).performClick();
        ActivityController<FragmentHostActivity> host = Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Fragment statistics = host.get().getSupportFragmentManager().getFragments().get(0);
        host.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ReflectionHelpers.<List<?>>getField(db, "mStatisticsListeners").contains(statistics));
    }
}
