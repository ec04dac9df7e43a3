package com.tormetia.leader.ui;

import android.content.Context;
import android.content.Intent;

import com.tormetia.leader.R;
import com.tormetia.leader.StartApp;
import com.tormetia.leader.managers.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.installProviders();
    }

    // J02: the main screen shows its toolbar and the five tabs in the pager, Customers first on a first run
    @Test
    public void j02_mainScreenShowsFiveTabs() {
        Prefs.setWelcomeComplete(app, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.findViewById(R.id.toolbar));
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(MainViewPagerAdapter.navigationIdToPosition(R.id.navigationCustomers), pager.getCurrentItem());
    }
}
