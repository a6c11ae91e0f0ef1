package com.telvedex.myasics.wizard.ui;

import com.telvedex.myasics.wizard.model.Page;

/**
 * A callback interface that all activities hosting wizard page fragments must implement.
 */
public interface PageFragmentCallbacks {

	/**
	 * Get the wizard page for a given key.
	 */
	Page onGetPage(String key);
}
