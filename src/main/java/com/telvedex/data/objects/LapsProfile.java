/*
 * Holds the data for one lap (id, timestamp, distance, total time, pace, sync flag, lap number)
 * and converts it between ContentValues, database Cursor rows and Java serialization. marshall and
 * unmarshall share seven keys, and createLapsfromCursor reads columns of the same names, so
 * renaming a key means changing it in all three places. The list helpers apply the single-item
 * conversions element by element and keep list order.
 */
package com.telvedex.data.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LapsProfile implements Serializable {
	
	private static final long serialVersionUID = -7418017493399941631L;
	
	private long LapID;
	private String mTimeStamp;
	private float mDistance;
	private String mTotalTime;
	private float mPace;
	private int mSync;
	private String mLapNumber;
	
	public LapsProfile(){}
	
	/**
	 * Stores every argument as given, skipping the null-to-empty rule the string setters apply, so
	 * objects built here, as unmarshall does, can hold null strings.
	 */
	public LapsProfile(long LapID,String timeStamp, float distance, String totaltime, float pace, int sync, String lapnumber){
		this.LapID = LapID;
		mTimeStamp = timeStamp;
		mDistance = distance;
		mTotalTime = totaltime;
		mPace = pace;
		mSync = sync;
		mLapNumber = lapnumber;
	}
	
	public void setLapID(long LapID){
		this.LapID = LapID;
	}
	
	public long getLapID(){
		return LapID;
	}
	
	public int getSync(){
		return mSync;
	}
	
	public void setSync(int Sync){
		this.mSync = Sync;
	}
	
	public void setLapNumber(String lapnumber){
		// A null or the text "null" in any case, such as "NULL", is stored as an empty string;
		// setLapsTimeStamp and setLapsTotalTime apply the same rule.
		if(lapnumber == null || lapnumber.equalsIgnoreCase("null")){
			this.mLapNumber = "";
		}
		else
		{
			this.mLapNumber = lapnumber;
		}
	}
	
	public String getLapNumber(){
		return mLapNumber;
	}
	
	public void setLapsTimeStamp(String timestamp){
		if(timestamp == null || timestamp.equalsIgnoreCase("null")){
			this.mTimeStamp = "";
		}
		else
		{
			this.mTimeStamp = timestamp;
		}
	}
	
	public String getLapsTimeStamp(){
		return mTimeStamp;
	}
	
	public void setLapsDistance(float distance){
		this.mDistance = distance;
	}
	
	public float getLapsDistance(){
		return mDistance;
	}
	
	public void setLapsTotalTime(String totaltime){
		if(totaltime == null || totaltime.equalsIgnoreCase("null")){
			this.mTotalTime = "";
		}
		else
		{
			this.mTotalTime = totaltime;
		}
	}
	
	public String getLapsTotalTime(){
		return mTotalTime;
	}
	
	public void setLapsPace(float pace){
		this.mPace = pace;
	}
	
	public float getLapsPace(){
		return mPace;
	}
	
	public static ContentValues[] marshallList(List<LapsProfile> lap_list) {
		// Sized from the list first, so an empty list gives an empty array and a null list throws
		// NullPointerException.
		ContentValues[] vals = new ContentValues[lap_list.size()];
		
		for (int i = 0 ; i < vals.length ; i++) {
            vals[i] = marshall(lap_list.get(i));
        }
		
		return vals;
	}
	
	public static ContentValues marshall(LapsProfile lap) {
        ContentValues values = new ContentValues();
      
        values.put("lapdistance", lap.getLapsDistance());
        values.put("lapId", lap.getLapID());
		values.put("lapnumber", lap.getLapNumber());
        values.put("lappace", lap.getLapsPace());
        values.put("sync", lap.getSync());
        values.put("laptime", lap.getLapsTotalTime());
        values.put("laptimestamp", lap.getLapsTimeStamp());
        
        return values;
    }
	
	/**
	 * Every element must be a ContentValues, such as those from marshallList sent through a
	 * Parcelable array; any other Parcelable fails the cast with ClassCastException.
	 */
	public static List<LapsProfile> unmarshallList(Parcelable[] lap_list) {
        List<LapsProfile> laps = new ArrayList<LapsProfile>();
      
        for (int i = 0 ; i < lap_list.length ; i++) {
        	laps.add(unmarshall((ContentValues) lap_list[i]));
        }
        
        return laps;
    }

    /**
     * lapId, lapdistance, lappace and sync are unboxed into primitive parameters, so each key must
     * hold a value or a NullPointerException follows; missing string keys simply give null.
     */
    public static LapsProfile unmarshall(ContentValues values) {
        LapsProfile lp = new LapsProfile(
        		values.getAsLong("lapId"),
                values.getAsString("laptimestamp"),
				values.getAsFloat("lapdistance"),
				values.getAsString("laptime"),
                values.getAsFloat("lappace"),
                values.getAsInteger("sync"),
                values.getAsString("lapnumber")
        );

        return lp;
    }
	
	public static LapsProfile createLapsfromCursor(Cursor c) {
		LapsProfile lp = new LapsProfile();

		// Reads only the cursor's current row, so the caller positions the cursor first; the
		// string columns pass through the normalizing setters, so a null text value ends up as an
		// empty string.
		lp.setLapID(c.getLong(c.getColumnIndex("lapId")));
		lp.setLapsTimeStamp(c.getString(c.getColumnIndex("laptimestamp")));
		lp.setLapsDistance(c.getFloat(c.getColumnIndex("lapdistance")));
		lp.setLapsPace(c.getFloat(c.getColumnIndex("lappace")));
		lp.setLapsTotalTime(c.getString(c.getColumnIndex("laptime")));
		lp.setLapNumber(c.getString(c.getColumnIndex("lapnumber")));
		lp.setSync(c.getInt(c.getColumnIndex("sync")));
		return lp;
	}
}
