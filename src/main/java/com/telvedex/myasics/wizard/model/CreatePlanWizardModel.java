/*
 * Builds the page tree for the create-plan wizard, with every title and option read from string
 * resources. The first page asks what the user can run now; four of its answers lead to a required
 * page for their current time at that distance, and the other three end the branch. Gender and
 * age, target distance, event date and goal time follow as required pages, in that order. The
 * model passes itself to each page as the callbacks object.
 */
package com.telvedex.myasics.wizard.model;

import android.content.Context;

import com.telvedex.myasics.R;

public class CreatePlanWizardModel extends AbstractWizardModel {
	/**
	 * Held so onNewRootPageList can resolve strings; that method overwrites it with its own
	 * argument.
	 */
	private Context mContext;
	
	public CreatePlanWizardModel(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected PageList onNewRootPageList(Context context) {
		// Set from the argument before any use: if the superclass constructor calls this method,
		// the subclass field is still null because the subclass constructor body has not run yet.
		mContext = context;
		
		// Branches are added in display order; the three branches added without a page only record
		// the choice. The branch page, like every later page, is marked required.
		return new PageList(
				new BranchPage(this, mContext.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun), mContext)
						.addBranch(mContext.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_marathon),
								new CurrentEventDurationPickerPage(this, 
										mContext.getString(R.string.txt_wizardPager_howLongDoesItTakeNowToRunMarathon), mContext).setRequired(true))
						.addBranch(mContext.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_halfMarathon),
								new CurrentEventDurationPickerPage(this, 
										mContext.getString(R.string.txt_wizardPager_howLongDoesItTakeNowToRunHalfMarathon), mContext).setRequired(true))
						.addBranch(mContext.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_10km),
								new CurrentEventDurationPickerPage(this, 
										mContext.getString(R.string.txt_wizardPager_howLongDoesItTakeNowToRun10Km), mContext).setRequired(true))
						.addBranch(mContext.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_5km),
								new CurrentEventDurationPickerPage(this, 
										mContext.getString(R.string.txt_wizardPager_howLongDoesItTakeNowToRun5Km), mContext).setRequired(true))
						.addBranch(mContext.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_30To60Minutes))
						.addBranch(mContext.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_20To30Minutes))
						.addBranch(mContext.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_lessThan20Minutes))
						.setRequired(true),
				new UserGenderAgePage(this, mContext.getString(R.string.txt_wizardPager_areYouAGuyOrAGirl), mContext).setRequired(true),
				new SingleFixedChoicePage(this, mContext.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor), mContext)
						.setChoices(
								mContext.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_marathon),
								mContext.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_halfMarathon),
								mContext.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_10Km),
								mContext.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_5Km),
								mContext.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_10Miles),
								mContext.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_5Miles))
						.setRequired(true),
				new GoalEventDatePickerPage(this, mContext.getString(R.string.txt_wizardPager_whenIsYourEvent), mContext).setRequired(true), 
				new GoalEventDurationPickerPage(this, mContext.getString(R.string.txt_wizardPager_whatsYourGoalForThisEvent), mContext).setRequired(true));
	}
}
