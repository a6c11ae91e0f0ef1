/*
 * Holds the root page list and passes every page callback on to its listeners, in registration
 * order. The current page sequence is rebuilt from the tree on each request, so it follows the
 * branch choices made so far. save and load carry the answers as one bundle per page key.
 */
package com.telvedex.myasics.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree of wizard pages. Page changes are passed on to the registered listeners (the hosting
 * activity).
 */
public abstract class AbstractWizardModel implements ModelCallbacks {

	private List<ModelCallbacks> mListeners = new ArrayList<ModelCallbacks>();
	private PageList mRootPageList;

	/**
	 * Builds the page tree here, before any subclass field is set; onNewRootPageList gets the
	 * context as its argument.
	 */
	public AbstractWizardModel(Context context) {
		mRootPageList = onNewRootPageList(context);
	}

	/**
	 * Override this to define a new wizard model.
	 */
	protected abstract PageList onNewRootPageList(Context context);

	@Override
	public void onPageDataChanged(Page page) {
		for (int i = 0; i < mListeners.size(); i++) {
			mListeners.get(i).onPageDataChanged(page);
		}
	}

	@Override
	public void onPageTreeChanged() {
		for (int i = 0; i < mListeners.size(); i++) {
			mListeners.get(i).onPageTreeChanged();
		}
	}

	public Page findByKey(String key) {
		return mRootPageList.findByKey(key);
	}

	/**
	 * Restores the answers saved by save().
	 */
	public void load(Bundle savedValues) {
		// Every key must resolve to a page, or findByKey returns null and the resetData call
		// throws; keys written by save() do resolve, since branch pages search all their branches,
		// not only the chosen one. Each restored page notifies the listeners.
		for (String key : savedValues.keySet()) {
			mRootPageList.findByKey(key).resetData(savedValues.getBundle(key));
		}
	}

	public void registerListener(ModelCallbacks listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(ModelCallbacks listener) {
		mListeners.remove(listener);
	}

	/**
	 * The answers of every page in the current sequence, by page key.
	 */
	public Bundle save() {
		Bundle bundle = new Bundle();
		for (Page page : getCurrentPageSequence()) {
			bundle.putBundle(page.getKey(), page.getData());
		}
		return bundle;
	}

	/**
	 * The pages in the order they are shown, given the choices made so far.
	 */
	public List<Page> getCurrentPageSequence() {
		// A new list on each call, so changing it leaves the tree untouched.
		ArrayList<Page> flattened = new ArrayList<Page>();
		mRootPageList.flattenCurrentPageSequence(flattened);
		return flattened;
	}
}
