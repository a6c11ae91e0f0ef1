package com.telvedex.data.objects;

/**
 * The courses a plan can train for. Each course has a code (stored as the plan's course code and
 * used to look up the course's minimum event dates) and a link (sent as the plan's course link).
 */
public class PlanCourse {

	public enum COURSE_CODES {
		FULL_MARATHON("full"),
		HALF_MARATHON("half"),
		_10KM("10km"),
		_5KM("5km"),
		_10MI("10mi"),
		_5MI("5mi");

		private final String mCode;

		COURSE_CODES(String code) {
			mCode = code;
		}

		@Override
		public String toString() {
			return mCode;
		}
	}

	public enum COURSE_LINKS {
		FULL_MARATHON("/courses/full"),
		HALF_MARATHON("/courses/half"),
		_10KM("/courses/10km"),
		_5KM("/courses/5km"),
		_10MI("/courses/10mi"),
		_5MI("/courses/5mi");

		private final String mLink;

		COURSE_LINKS(String link) {
			mLink = link;
		}

		@Override
		public String toString() {
			return mLink;
		}
	}
}
