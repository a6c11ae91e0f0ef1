/*
 * A single-choice page that also owns a sub-list of pages per choice. Key lookup searches every
 * branch whatever the choice. The flattened sequence holds only the pages of the branch whose
 * choice matches the answer stored under "_"; the first matching branch wins, and with no answer
 * the sequence stops at this page.
 */
package com.telvedex.myasics.wizard.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-choice page whose choice decides which pages follow it: each choice (branch) brings in
 * its own pages, possibly none. The pages of a branch are keyed under the branch's choice.
 */
public class BranchPage extends SingleFixedChoicePage {

	private List<Branch> mBranches = new ArrayList<Branch>();

	public BranchPage(ModelCallbacks callbacks, String title, Context context) {
		super(callbacks, title, context);
	}

	@Override
	public Page findByKey(String key) {
		if (getKey().equals(key)) {
			return this;
		}

		for (Branch branch : mBranches) {
			// Branches are searched in the order they were added, and the first hit is returned.
			Page found = branch.childPageList.findByKey(key);
			if (found != null) {
				return found;
			}
		}

		return null;
	}

	@Override
	public void flattenCurrentPageSequence(ArrayList<Page> dest) {
		super.flattenCurrentPageSequence(dest);
		for (Branch branch : mBranches) {
			if (branch.choice.equals(mData.getString("_"))) {
				branch.childPageList.flattenCurrentPageSequence(dest);
				break;
			}
		}
	}

	/**
	 * Adds a choice and the pages that follow when it is picked. The choice is listed in the
	 * order branches are added.
	 */
	public BranchPage addBranch(String choice, Page... childPages) {
		PageList childPageList = new PageList(childPages);
		for (Page page : childPageList) {
			// Example: choice "Yes" and a child titled "Size" give the key "Yes:Size", so equal
			// titles under different choices keep distinct keys.
			page.setParentKey(choice);
		}
		mBranches.add(new Branch(choice, childPageList));
		mChoices.add(choice);
		return this;
	}

	/**
	 * A new choice can change the pages that follow, so the page tree is reported as changed
	 * before the data.
	 */
	@Override
	public void notifyDataChanged() {
		mCallbacks.onPageTreeChanged();
		super.notifyDataChanged();
	}

	private static class Branch {
		public String choice;
		public PageList childPageList;

		private Branch(String choice, PageList childPageList) {
			this.choice = choice;
			this.childPageList = childPageList;
		}
	}
}
