package com.telvedex.data.objects;

/**
 * Each course has its own earliest event date per runner level: a runner new to running needs a
 * longer plan than an experienced one.
 */
public class PlanCourseMinimumEventDates {

	/**
	 * The runner levels; the string form is the level's key among a course's minimum event
	 * dates.
	 */
	public enum RUNNER_SKILL_LEVEL {
		EXPERIENCED("experienced"),
		LESS_THAN_20_MINS("beginner_1"),
		BETWEEN_20_AND_30_MINS("beginner_2"),
		BETWEEN_30_AND_60_MINS("beginner_3");

		private final String mKey;

		RUNNER_SKILL_LEVEL(String key) {
			mKey = key;
		}

		@Override
		public String toString() {
			return mKey;
		}
	}
}
