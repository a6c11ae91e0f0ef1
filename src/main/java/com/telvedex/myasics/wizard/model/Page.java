/*
 * A wizard step holding its answers in a bundle and a callback to the model. Any change goes
 * through notifyDataChanged to the model's onPageDataChanged. The tree-walk methods here are the
 * leaf case, returning or adding only this page; BranchPage overrides them to reach its children.
 */
package com.telvedex.myasics.wizard.model;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * One step of the wizard. The answers live in the page's data bundle; every change is reported to
 * the model through notifyDataChanged. A page's key is its title, prefixed with the parent's
 * choice and ":" for a page that a branch choice brings in.
 */
public abstract class Page implements PageTreeNode {

	protected ModelCallbacks mCallbacks;

	/**
	 * The answers of this page; the page fragments write into it directly.
	 */
	protected Bundle mData = new Bundle();
	protected String mTitle;
	protected boolean mRequired = false;
	protected String mParentKey;

	protected Page(ModelCallbacks callbacks, String title, Context context) {
		mCallbacks = callbacks;
		mTitle = title;
	}

	public Bundle getData() {
		return mData;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * A required page must be completed before the wizard moves past it.
	 */
	public boolean isRequired() {
		return mRequired;
	}

	void setParentKey(String parentKey) {
		mParentKey = parentKey;
	}

	@Override
	public Page findByKey(String key) {
		return getKey().equals(key) ? this : null;
	}

	@Override
	public void flattenCurrentPageSequence(ArrayList<Page> dest) {
		dest.add(this);
	}

	public abstract Fragment createFragment();

	public String getKey() {
		// A page with no parent key uses its bare title as the key.
		return (mParentKey != null) ? mParentKey + ":" + mTitle : mTitle;
	}

	/**
	 * Adds the lines this page shows in the summary of the answers.
	 */
	public abstract void getReviewItems(ArrayList<ReviewItem> dest);

	public boolean isCompleted() {
		// Completion is always true unless a subclass overrides this.
		return true;
	}

	/**
	 * Replaces the answers, as when the wizard is restored.
	 */
	public void resetData(Bundle data) {
		// The bundle is replaced, not merged, so any answer absent from data is gone afterwards.
		mData = data;
		notifyDataChanged();
	}

	public void notifyDataChanged() {
		mCallbacks.onPageDataChanged(this);
	}

	public Page setRequired(boolean required) {
		// Returns this so the call can be chained while the page tree is built.
		mRequired = required;
		return this;
	}
}
