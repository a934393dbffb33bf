/*
 * Stand-in for the support library's MenuItemCompat, which no registry serves: expandActionView
 * shows a menu item's action view (the refresh spinner), collapseActionView hides it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
