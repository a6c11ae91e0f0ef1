package com.telvedex.myasics.wizard.model;

/**
 * Callbacks through which pages report a changed page tree or changed data of one page.
 */
public interface ModelCallbacks {
	void onPageTreeChanged();
	void onPageDataChanged(Page page);
}
