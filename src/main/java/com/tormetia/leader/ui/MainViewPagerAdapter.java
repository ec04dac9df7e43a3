package com.tormetia.leader.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tormetia.leader.R;
import com.tormetia.leader.ui.tabs.CustomersListFragment;
import com.tormetia.leader.ui.tabs.LabelsListFragment;
import com.tormetia.leader.ui.tabs.LeadsListFragment;
import com.tormetia.leader.ui.tabs.MoreFragment;
import com.tormetia.leader.ui.tabs.RemindersListFragment;

/**
 * The tabs of MainActivity, in the order of menu navigation. The badge positions in MainActivity
 * depend on this order.
 */
public class MainViewPagerAdapter extends FragmentPagerAdapter {

    private static final int[] NAVIGATION_IDS = {
            R.id.navigationLeads,
            R.id.navigationCustomers,
            R.id.navigationLabels,
            R.id.navigationReminders,
            R.id.navigationMore
    };

    private static final Class<?>[] TAB_CLASSES = {
            LeadsListFragment.class,
            CustomersListFragment.class,
            LabelsListFragment.class,
            RemindersListFragment.class,
            MoreFragment.class
    };

    private final FragmentManager mFragmentManager;
    private final Fragment[] mFragments = new Fragment[TAB_CLASSES.length];
    private Fragment mCurrentFragment;

    public MainViewPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mFragmentManager = fm;
    }

    /**
     * Returns the same instance for a position on every call, so callers reach the fragment the
     * pager shows. After a re-creation that is the one the fragment manager restored.
     */
    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (mFragments[position] == null) {
            for (Fragment f : mFragmentManager.getFragments()) {
                if (f.getClass() == TAB_CLASSES[position]) {
                    mFragments[position] = f;
                    break;
                }
            }
        }
        if (mFragments[position] == null) {
            mFragments[position] = mFragmentManager.getFragmentFactory().instantiate(
                    TAB_CLASSES[position].getClassLoader(), TAB_CLASSES[position].getName());
        }
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return TAB_CLASSES.length;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentFragment = (Fragment) object;
    }

    /**
     * The fragment of the current page, or null before the pager has shown one.
     */
    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * An id that is not a tab, e.g. a saved one from an older version, gives the customers tab.
     */
    public static int navigationIdToPosition(int navigationId) {
        for (int i = 0; i < NAVIGATION_IDS.length; i++) {
            if (NAVIGATION_IDS[i] == navigationId) {
                return i;
            }
        }
        return navigationIdToPosition(R.id.navigationCustomers);
    }

    public static int positionToNavigationId(int position) {
        return NAVIGATION_IDS[position];
    }
}
