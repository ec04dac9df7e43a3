package com.tormetia.leader.ui.tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompaniesTest {

    private Context app;
    private DbHelper db;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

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

    private void openMoreTab() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = controller.get();
        // the first start asks for the app's permissions: the user taps OK
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(0);
        tabs.getChildAt(MainViewPagerAdapter.navigationIdToPosition(R.id.navigationMore)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static FragmentHostActivity open(Intent intent) {
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        LabelsTest.settle(host);
        return host;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.textView)).getText() + " " + ((TextView) row.findViewById(R.id.textView14)).getText());
        }
        return rows;
    }

    // J09: the business tab lists the companies of customers and leads, and a company opens its customers
    @Test
    public void j09_companiesAndTheCustomersOfACompany() {
        db.addCustomer("manual", "customer", "Dana", "Acme");
        db.addCustomer("manual", "lead", "Ron", "Acme");
        db.addCustomer("manual", "customer", "Avi", "Globex");
        db.addCustomer("manual", "customer", "Eli", "");
        openMoreTab();
        main.findViewById(R.id.layoutCompanies).performClick();
        FragmentHostActivity companies = open(shadowOf(main).getNextStartedActivity());
        RecyclerView list = companies.findViewById(R.id.list);
        assertEquals(Arrays.asList("No company 1 customers", "Acme 2 customers", "Globex 1 customers"), rows(list));
        assertEquals("Companies (2)", companies.getSupportActionBar().getTitle());

        list.getChildAt(1).performClick();
        FragmentHostActivity acme = open(shadowOf(companies).getNextStartedActivity());
        assertEquals(2, LabelsTest.fragment(acme, CustomersOfCompanyListFragment.class).getItemsCount());
        assertEquals("Acme (2)", acme.getSupportActionBar().getTitle());
    }

    // the companies row shows only while some customer or lead has a company; hidden leads are left out
    @Test
    public void companiesRowOnlyWithCompaniesOfCustomersAndLeads() {
        db.addCustomer("manual", "hidden", "Ron", "Acme");
        openMoreTab();
        assertEquals(View.GONE, main.findViewById(R.id.layoutCompanies).getVisibility());

        db.addCustomer("manual", "customer", "Dana", "Globex");
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutCompanies).getVisibility());
        main.findViewById(R.id.layoutCompanies).performClick();
        RecyclerView list = open(shadowOf(main).getNextStartedActivity()).findViewById(R.id.list);
        assertEquals(Arrays.asList("Globex 1 customers"), rows(list));
    }
}
