/*
 * Shared base activity that adds nothing to the SherlockFragmentActivity it extends.
 */
package com.telvedex.myasics.activity.phone;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class BaseActivity extends SherlockFragmentActivity {

}
