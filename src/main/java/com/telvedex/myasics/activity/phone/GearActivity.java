/*
 * Gear selection screen that sets its layout and shows the action bar titled with the gear_select
 * string. The bar has no logo or home icon but does show an up arrow.
 */
package com.telvedex.myasics.activity.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.telvedex.myasics.R;

public class GearActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gear);

        //Configure Gear activity action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.gear_select));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
