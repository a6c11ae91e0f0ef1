/* Stand-in for ActionBarSherlock's MenuItem (not served): one options menu item, over the platform's item. */
package com.actionbarsherlock.view;

import android.view.View;

public interface MenuItem {

    interface OnActionExpandListener {
        boolean onMenuItemActionExpand(MenuItem item);

        boolean onMenuItemActionCollapse(MenuItem item);
    }

    int getItemId();

    View getActionView();

    boolean collapseActionView();

    MenuItem setOnActionExpandListener(OnActionExpandListener listener);
}
