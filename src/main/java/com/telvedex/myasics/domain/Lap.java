package com.telvedex.myasics.domain;

/**
 * A lap of a recorded run, as the location service closes it.
 */
public class Lap {

	private final int mLapNumber;
	private final long mLapTime;
	private final float mLapPace;
	private final float mLapDistance;
	private final float mDisplayedPace;

	/**
	 * @param lapNumber     number of the lap, from 1
	 * @param lapTime       lap time in milliseconds
	 * @param lapPace       pace in minutes per kilometre
	 * @param lapDistance   distance in kilometres
	 * @param displayedPace pace in minutes per kilometre over the distance rounded to two decimals
	 */
	public Lap(int lapNumber, long lapTime, float lapPace, float lapDistance, float displayedPace) {
		mLapNumber = lapNumber;
		mLapTime = lapTime;
		mLapPace = lapPace;
		mLapDistance = lapDistance;
		mDisplayedPace = displayedPace;
	}

	public int getLapNumber() {
		return mLapNumber;
	}

	public long getLapTime() {
		return mLapTime;
	}

	public float getLapPace() {
		return mLapPace;
	}

	public float getLapDistance() {
		return mLapDistance;
	}
}
