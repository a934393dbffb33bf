/*
 * Stand-in for the support library's obfuscated MenuItemCompat (android.support.v4.view.g), which
 * no registry serves: b shows a menu item's action view (the refresh spinner), a hides it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
