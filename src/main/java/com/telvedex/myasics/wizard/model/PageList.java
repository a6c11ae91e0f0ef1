/*
 * An ordered list of pages that runs both tree walks over its children in order: lookup returns
 * the first page whose subtree has the key, and flattening appends each child's current sequence
 * depth first.
 */
package com.telvedex.myasics.wizard.model;

import java.util.ArrayList;

/**
 * An ordered list of pages, each of which may bring in more pages of its own.
 */
public class PageList extends ArrayList<Page> implements PageTreeNode {

	private static final long serialVersionUID = -2472612213447312361L;

	public PageList(Page... pages) {
		for (Page page : pages) {
			add(page);
		}
	}

	@Override
	public Page findByKey(String key) {
		for (Page childPage : this) {
			Page found = childPage.findByKey(key);
			if (found != null) {
				return found;
			}
		}

		return null;
	}

	@Override
	public void flattenCurrentPageSequence(ArrayList<Page> dest) {
		for (Page childPage : this) {
			childPage.flattenCurrentPageSequence(dest);
		}
	}
}
