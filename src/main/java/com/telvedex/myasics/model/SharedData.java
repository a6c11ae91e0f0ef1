package com.telvedex.myasics.model;

/**
 * Plain holder for one state snapshot sent from the phone. Only isLoggedin is always filled; the
 * other fields stay at their defaults unless isLoggedin is true.
 */
public class SharedData {
	public boolean isLoggedin;
	public boolean isRest;
	public boolean hasPlan;
	public boolean isRunning;
	//Next Plan
	public String nextPlanDate;
	public String nextPlanTitle;
	//Next next Plan
	public String nextNextPlanDate;
	public String nextNextPlanTitle;
	//Plan
	public String planTitle;
	public String distanceUnit;
	public String targetDistance;
	public String paceUnit;
	public String targetPace;
	//get data of running
	public String currentTimeString;
	public String currentDistanceString;
	public String currentPaceString;
	//get data of logged
	public String loggedTimeString;
	public String loggedDistanceString;
	public String loggedPaceString;
	/**
	 * Read with getInt, so a missing key gives 0.
	 */
	public int paceDiffFlag;

}
