/*
 * Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter (ahbottomnavigation
 * 2.2.0 is built on the old support library). Fills an AHBottomNavigation with the items of a menu.
 */
package com.aurelhubert.ahbottomnavigation;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

public class AHBottomNavigationAdapter {

    private final Menu mMenu;

    public AHBottomNavigationAdapter(Activity activity, int menuRes) {
        mMenu = new PopupMenu(activity, null).getMenu();
        activity.getMenuInflater().inflate(menuRes, mMenu);
    }

    /** One tab for each menu item, with its title and icon; colors are not used by the stand-in. */
    public void setupWithBottomNavigation(AHBottomNavigation bottomNavigation, int[] colors) {
        bottomNavigation.removeAllItems();
        for (int i = 0; i < mMenu.size(); i++) {
            final MenuItem item = mMenu.getItem(i);
            bottomNavigation.addItem(item.getTitle(), item.getIcon());
        }
    }
}
