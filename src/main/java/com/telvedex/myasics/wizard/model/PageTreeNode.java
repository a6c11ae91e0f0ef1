package com.telvedex.myasics.wizard.model;

import java.util.ArrayList;

/**
 * Wizard tree node that flattens its current page sequence into a list and finds pages by key.
 */
public interface PageTreeNode {
	void flattenCurrentPageSequence(ArrayList<Page> dest);
	Page findByKey(String key);
}
