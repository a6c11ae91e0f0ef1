/*
 * A plain value holder whose fields are set only by the constructors and never changed afterwards.
 */
package com.telvedex.myasics.wizard.model;

/**
 * One line of the summary of the wizard's answers: a label, the answer as shown, the key of the
 * page it came from, and a weight that orders the lines (lower first).
 */
public class ReviewItem {

	private String mTitle;
	private String mDisplayValue;
	private String mPageKey;
	private int mWeight;

	public ReviewItem(String title, String displayValue, String pageKey) {
		// The weight defaults to 0 when it is not given.
		this(title, displayValue, pageKey, 0);
	}

	public ReviewItem(String title, String displayValue, String pageKey, int weight) {
		mTitle = title;
		mDisplayValue = displayValue;
		mPageKey = pageKey;
		mWeight = weight;
	}
}
