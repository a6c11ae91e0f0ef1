/* Stand-in for ActionBarSherlock's Menu (not served): the options menu as the app's fragments see it, over the platform's menu. */
package com.actionbarsherlock.view;

public interface Menu {

    void clear();

    MenuItem findItem(int id);
}
