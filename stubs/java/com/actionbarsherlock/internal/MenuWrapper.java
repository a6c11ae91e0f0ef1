/* Stand-in for ActionBarSherlock's menu wrapper (not served): gives a platform menu the library's Menu type. */
package com.actionbarsherlock.internal;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class MenuWrapper implements Menu {

    private final android.view.Menu mMenu;

    public MenuWrapper(android.view.Menu menu) {
        mMenu = menu;
    }

    public android.view.Menu unwrap() {
        return mMenu;
    }

    @Override
    public void clear() {
        mMenu.clear();
    }

    @Override
    public MenuItem findItem(int id) {
        android.view.MenuItem item = mMenu.findItem(id);
        // A new wrapper on every call, where the library reuses one wrapper per platform item.
        return item == null ? null : new MenuItemWrapper(item);
    }
}
