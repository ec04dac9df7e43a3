/*
 * Gives tab fragments a shared action-bar title and a shared options menu. The host reports tab
 * visibility through onTabVisibilityChanged. Titles set with setTitle reach the action bar only
 * while the tab is visible, so a hidden tab never overwrites another tab's title. A title resource
 * given before the fragment has an activity is kept in titleRes and resolved when the tab becomes
 * visible. The menu's promotion items (upgrade, sale or countdown) are chosen from the purchase
 * flag and the current scheduled campaign, and the shared item ids are routed to their activities.
 */
package com.tormetia.leader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.tabs.CustomersSearchListFragment;
import com.tormetia.leader.utils.FragmentHostActivity;
import com.tormetia.leader.utils.ReverseChronometer;
import com.tormetia.leader.utils.ScheduledCampaigns;

public abstract class TabBaseFragment extends Fragment
{
    /**
     * Set only by onTabVisibilityChanged; _setTitle does nothing while it is false.
     */
    private boolean tabVisible = false;
    private String title = null;
    /**
     * Nonzero only while a resource title is waiting for an activity so it can be resolved; 0
     * means nothing is pending.
     */
    private int titleRes = 0;

    public void onTabVisibilityChanged(boolean visible)
    {
        tabVisible = visible;
        if (visible)
        {
            // A title resource set before the fragment had an activity is resolved here
            if (titleRes != 0 && getActivity() != null)
                title = getString(titleRes);

            _setTitle();
        }
    }

    /**
     * A plain string cancels any pending resource title, so a later visibility change will not
     * replace it with the resource text.
     */
    public void setTitle(String title)
    {
        titleRes = 0;
        this.title = title;
        _setTitle();
    }

    public void setTitle(int titleRes)
    {
        // Both fields are cleared first, so if resolution must wait, no earlier string title is
        // shown in the meantime.
        this.titleRes = 0;
        title = null;
        if (getActivity() != null)
        {
            title = getString(titleRes);
            _setTitle();
        }
        else
            this.titleRes = titleRes;
    }

    /**
     * Shared by both setTitle overloads and by visibility changes. It does nothing when the tab is
     * hidden, the fragment is detached, or the activity has no support action bar. The cast
     * requires the host to be an AppCompatActivity.
     */
    private void _setTitle()
    {
        if (tabVisible && getActivity() != null)
        {
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (bar != null)
                bar.setTitle(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this, the menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater)
    {
        // Lets the groups in options_base be drawn with dividers between them.
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.options_base, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu)
    {
        MenuItem itemUpgradeToPro = menu.findItem(R.id.base_upgrade);
        MenuItem itemSale = menu.findItem(R.id.base_sale);
        MenuItem itemCountdown = menu.findItem(R.id.base_countdown);
        // Purchased users see none of the three promotion items. Otherwise exactly one is shown:
        // the countdown for an active campaign that includes a countdown, the sale item for a
        // campaign without one, and the upgrade item when no campaign is active.
        if (Prefs.getPurchased(getActivity()))
        {
            itemUpgradeToPro.setVisible(false);
            itemSale.setVisible(false);
            itemCountdown.setVisible(false);
        }
        else
        {
            ScheduledCampaigns.Campaign campaign = ScheduledCampaigns.getInstance().getCurrentActiveCampaign(getActivity());
            if (campaign != null)
            {
                if (campaign.includeCountdown(getActivity()))
                {
                    itemUpgradeToPro.setVisible(false);
                    itemSale.setVisible(false);
                    itemCountdown.setVisible(true);

                    // The campaign's remaining time becomes the chronometer's total duration
                    // before run starts it counting down.
                    long left = campaign.getCountdownLeft(getActivity());
                    ReverseChronometer c = itemCountdown.getActionView().findViewById(R.id.chronometer);
                    c.setOverallDuration(left);
                    // The countdown and sale items use custom action views, which take their own
                    // taps, so onOptionsItemSelected is not called for them; these listeners open
                    // the upgrade screen directly.
                    itemCountdown.getActionView().findViewById(R.id.layoutTop).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            startActivity(new Intent(getActivity(), UpgradeToProActivity.class));
                        }
                    });
                    c.run();
                }
                else
                {
                    itemUpgradeToPro.setVisible(false);
                    itemSale.setVisible(true);
                    itemCountdown.setVisible(false);

                    itemSale.getActionView().findViewById(R.id.layoutSaleTop).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            startActivity(new Intent(getActivity(), UpgradeToProActivity.class));
                        }
                    });
                }
            }
            else
            {
                itemUpgradeToPro.setVisible(true);
                itemSale.setVisible(false);
                itemCountdown.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // Returning true marks the item as handled; any other id falls through to the base
        // Fragment.
        switch (item.getItemId())
        {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.add:
                startActivity(new Intent(getActivity(), EditContactActivity.class));
                return true;
            case R.id.base_search:
                // Search opens in a generic host activity that is told which fragment class to
                // show.
                startActivity(FragmentHostActivity.getStartIntent(getActivity(), CustomersSearchListFragment.class));
                return true;
            case R.id.base_upgrade:
                startActivity(new Intent(getActivity(), UpgradeToProActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean isTabVisible()
    {
        return tabVisible;
    }
}
