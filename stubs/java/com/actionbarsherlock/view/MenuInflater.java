/* Stand-in for ActionBarSherlock's MenuInflater (not served): inflates menu resources into a menu with the platform's inflater. */
package com.actionbarsherlock.view;

import com.actionbarsherlock.internal.MenuWrapper;

public class MenuInflater {

    private final android.view.MenuInflater mInflater;

    public MenuInflater(android.view.MenuInflater inflater) {
        mInflater = inflater;
    }

    public void inflate(int menuRes, Menu menu) {
        // Accepts only a MenuWrapper, where the library's inflater fills any Menu.
        mInflater.inflate(menuRes, ((MenuWrapper) menu).unwrap());
    }
}
