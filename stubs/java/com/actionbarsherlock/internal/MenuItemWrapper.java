/* Stand-in for ActionBarSherlock's menu item wrapper (not served): gives a platform menu item the library's MenuItem type. */
package com.actionbarsherlock.internal;

import android.view.View;

import com.actionbarsherlock.view.MenuItem;

public class MenuItemWrapper implements MenuItem {

    private final android.view.MenuItem mItem;

    public MenuItemWrapper(android.view.MenuItem item) {
        mItem = item;
    }

    @Override
    public int getItemId() {
        return mItem.getItemId();
    }

    @Override
    public View getActionView() {
        return mItem.getActionView();
    }

    @Override
    public boolean collapseActionView() {
        return mItem.collapseActionView();
    }

    @Override
    public MenuItem setOnActionExpandListener(final OnActionExpandListener listener) {
        if (listener == null) {
            mItem.setOnActionExpandListener(null);
        } else {
            mItem.setOnActionExpandListener(new android.view.MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(android.view.MenuItem item) {
                    return listener.onMenuItemActionExpand(MenuItemWrapper.this);
                }

                @Override
                public boolean onMenuItemActionCollapse(android.view.MenuItem item) {
                    return listener.onMenuItemActionCollapse(MenuItemWrapper.this);
                }
            });
        }
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MenuItemWrapper && ((MenuItemWrapper) other).mItem == mItem;
    }

    @Override
    public int hashCode() {
        return mItem.hashCode();
    }
}
