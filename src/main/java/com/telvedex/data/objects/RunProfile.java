/*
 * Holds one run's stored fields (timestamps, distance, total time, pace, sync flag, plan, rest,
 * run, gear and route-map links) together with an in-memory list of lap records. It converts a run
 * three ways: to ContentValues keyed by the runasics column names (marshall), back from
 * ContentValues (unmarshall), and from a database Cursor row (createRunfromCursor). The marshall
 * and unmarshall pair also work over lists and Parcelable arrays. Several setters store the text
 * "null" as an empty string, but the constructor and unmarshall assign values as given, so a run
 * can carry "null" text depending on how it was built.
 */
package com.telvedex.data.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;

import com.obvavik.utils.ApplicoLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RunProfile implements Serializable
{
   
   private static final long serialVersionUID = 648278198160713342L;
   /**
    * Filled only through addLap. It is never written by marshall nor read by unmarshall or
    * createRunfromCursor, so laps do not survive a ContentValues or database round trip.
    */
   private final List<LapsProfile> mLaps = new ArrayList<LapsProfile>();
   
   public static final String  RUN_PROFILE           = "RUN_PROFILE";
   private String mTimeStamp;
   private float   mDistance;
   private String  mTotalTime;
   private float   mPace;
   private int mSync;
   private String mLastRunString;
   private String mPlannedRunLink;
   private String mLocalTimeStamp;
   /**
    * Starts at 0 for the no-argument constructor; the full constructor and setIsRest can replace
    * it with null.
    */
   private Integer     mIsRest             = 0;
   private String      mRestReason;
   private String      mRunLink;
   /**
    * Set only by createRunfromCursor through set_id. Marshall leaves it out, so an insert lets
    * SQLite assign the key, and unmarshall leaves it null.
    */
   private String      _id;
   private String mGearLinks;
   private String mNewGearLinks;
   private String mRouteMapLink;
   
   public RunProfile()
   {
   
   }
   
   /**
    * Constructs a new <code>RunProfile</code>
    */
   public RunProfile( String aTimeStamp, int sync, float distance,
            String totalTime, float runPace, String aLastRunString, String planLink, String runLocalTimeStamp,
            Integer isRest, String aRestReason, String aRunLinks, String gearLinks,String aNewGearLinks, String aMapLinks)
   {
      // Fields are assigned as given: unlike the setters, no "null" text is turned into an empty
      // string here.
      this.mTimeStamp = aTimeStamp;
      this.mDistance = distance;
      this.mSync = sync;
      this.mTotalTime = totalTime;
      this.mPace = runPace;
      this.mLastRunString = aLastRunString;
      this.mPlannedRunLink = planLink;
      this.mLocalTimeStamp = runLocalTimeStamp;
      this.mIsRest = isRest;
      this.mRestReason = aRestReason;
      this.mRunLink = aRunLinks;
   	this.mGearLinks = gearLinks;
   	this.mNewGearLinks = aNewGearLinks;
   	this.mRouteMapLink = aMapLinks;
   }
   
   public String getPlanLink()
   {
      return mPlannedRunLink;
   }
   
   public void setPlanLink( String aPlanLink )
   {
      
      // The literal text "null" in any letter case is stored as an empty string. A real null
      // argument is stored as null.
      if ("null".equalsIgnoreCase(aPlanLink))
      {
         this.mPlannedRunLink = "";
      }else
      {
         this.mPlannedRunLink = aPlanLink;
      }
      
   }
   
   public void setSync( int aSync)
   {
      this.mSync = aSync;
   }
   
   public int getSync()
   {
      return this.mSync;
   }

   public void setRunTimeStamp( String aRunTimeStamp )
   {
      // The argument must be non-null, because equalsIgnoreCase is called on it and would throw
      // NullPointerException.
      if (aRunTimeStamp.equalsIgnoreCase("null"))
      {
         this.mTimeStamp = "";
      }else
      {
         this.mTimeStamp = aRunTimeStamp;
      }
      
   }
   
   public String getRunTimeStamp()
   {
      return this.mTimeStamp;
   }
   
   public void setRunDistance( float aRunDistance )
   {
      this.mDistance = aRunDistance;
   }
   
   public float getRunDistance()
   {
      return mDistance;
   }
   
   public void setRunTotalTime( String aTotalTime )
   {
      // As with the timestamp, a null argument throws here; "NULL" or "null" becomes "".
      if (aTotalTime.equalsIgnoreCase("null"))
      {
         this.mTotalTime = "";
      }else
      {
         this.mTotalTime = aTotalTime;
      }
      
   }
   
   public String getRunTotalTime()
   {
      return mTotalTime;
   }
   
   public void setRunPace( float aRunPace )
   {
      this.mPace = aRunPace;
   }
   
   public float getRunPace()
   {
      return mPace;
   }
   
   public List<LapsProfile> getLaps()
   {
      // Returns the internal list itself, so a caller's changes to it change this run's laps.
      return mLaps;
   }
   
   public void addLap( LapsProfile lap )
   {
      mLaps.add(lap);
   }
   
   public LapsProfile getLap( int aLapNumber )
   {
      // Zero-based index; a value outside 0 to size-1 throws IndexOutOfBoundsException.
      return this.mLaps.get(aLapNumber);
   }
   
   public boolean hasLaps()
   {
      return (mLaps.size() > 0);
   }
   
   public int getCount()
   {
      // Never returns less than 1: with no laps it gives 1, with three laps it gives 3.
      int temp = this.mLaps.size();
      if (temp <= 0)
      {
         temp = 1;
      }
      return temp;
   }

   /**
    * @return the _id
    */
   public String get_id() 
   {
      return _id;
   }

   /**
    * @param _id the _id to set
    */
   public void set_id(String _id) 
   {
      this._id = _id;
   }

   public void setLastRunString( String aStringChild )
   {
      // A null argument makes equalsIgnoreCase throw; the catch turns that into an empty string,
      // so this setter, unlike the timestamp and total-time ones, accepts null.
      try
      {
         if (aStringChild.equalsIgnoreCase("null"))
         {
            this.mLastRunString = "";
         }else
         {
            this.mLastRunString = aStringChild;
         }
      }catch (Exception error)
      {
         this.mLastRunString = "";
      }
      
   }
   
   public String getLastRunString()
   {
      return this.mLastRunString;
   }
   
   public static ContentValues[] marshallList( List<RunProfile> runs )
   {
      // The result has the same length and order as the input; an empty list gives an empty array.
      ContentValues[] runList =new ContentValues[runs.size()];
      for (int runIndex=0;runIndex<runList.length;runIndex++)
      {
         ContentValues runValues = RunProfile.marshall(runs.get(runIndex));
         runList[runIndex] = runValues;
      }
      return runList;
   }
   
   public static ContentValues marshall( RunProfile run )
   {
      // Each key equals a runasics column name, so the result can be passed straight to an insert
      // or update on that table. _id and the laps are not included.
      ContentValues contentValues = new ContentValues();
      ApplicoLogger.d("ContentValues",run.getRunTimeStamp());
      contentValues.put("timestamp", run.getRunTimeStamp());
      contentValues.put("sync", run.getSync());
      contentValues.put("distance", run.getRunDistance());
      contentValues.put("totaltime", run.getRunTotalTime());
      contentValues.put("pace", run.getRunPace());
      contentValues.put("runChildString", run.getLastRunString());
      contentValues.put("runPlanLink", run.getPlanLink());
      contentValues.put("runLocalTimeStamp", run.getLocalTimeStamp());
      contentValues.put("is_rest", run.getIsRest());
      contentValues.put("rest_reason", run.getRestReason());
      contentValues.put("runLink", run.getRunLink());
   	contentValues.put("gearLinks", run.getGearLinks());
      contentValues.put("newGearLinks", run.getNewGearLinks());
      contentValues.put("routeMapLink", run.getRouteMapLink());
      
      return contentValues;
   }
   
   public static List<RunProfile> unmarshallList(Parcelable[] runButtons) 
   {
      List<RunProfile> runList = new ArrayList<RunProfile>();
      for (int buttonIndex = 0; buttonIndex < runButtons.length;buttonIndex++)
      {
         // Each element must be a ContentValues, such as an entry from marshallList; any other
         // Parcelable throws ClassCastException.
         ContentValues contentValues = (ContentValues) runButtons[buttonIndex];
         runList.add(RunProfile.unmarshall(contentValues));
      }
      return runList;
   }
   
   public static RunProfile unmarshall(ContentValues data )
   {
      // getAsInteger and getAsFloat return null for a missing key, and sync, distance and pace are
      // unboxed into primitive parameters, so those three keys must be present or this throws
      // NullPointerException. is_rest stays an Integer and may be null.
      RunProfile run = new RunProfile( 
            data.getAsString("timestamp"),
            data.getAsInteger("sync"),
            data.getAsFloat("distance"),
            data.getAsString("totaltime"),
            data.getAsFloat("pace"),
            data.getAsString("runChildString"),
            data.getAsString("runPlanLink"),
            data.getAsString("runLocalTimeStamp"),
            data.getAsInteger("is_rest"),
            data.getAsString("rest_reason"),
            data.getAsString("runLink"),
            data.getAsString("gearLinks"),
            data.getAsString("newGearLinks"),
            data.getAsString("routeMapLink"));
     
      return run;
   }
   
   public static RunProfile createRunfromCursor(Cursor cursor) 
   {
      RunProfile run = new RunProfile();
      // The cursor must be positioned on a row and its projection must include every column read
      // below.
      run.set_id(cursor.getString(cursor.getColumnIndex("_id")));
      // A NULL timestamp or totaltime reaches a setter that throws. A NULL runChildString becomes
      // "", and a NULL runPlanLink or routeMapLink stays null.
      run.setRunTimeStamp(cursor.getString(cursor.getColumnIndex("timestamp")));
      run.setRunDistance(cursor.getFloat(cursor.getColumnIndex("distance")));
      run.setRunPace(cursor.getFloat(cursor.getColumnIndex("pace")));
      run.setRunTotalTime(cursor.getString(cursor.getColumnIndex("totaltime")));
      run.setSync(cursor.getInt(cursor.getColumnIndex("sync")));
      run.setLastRunString(cursor.getString(cursor.getColumnIndex("runChildString")));
      run.setPlanLink(cursor.getString(cursor.getColumnIndex("runPlanLink")));
      run.setLocalTimeStamp(cursor.getString(cursor.getColumnIndex("runLocalTimeStamp")));
      run.setIsRest(cursor.getInt(cursor.getColumnIndex("is_rest")));
      run.setRestReason(cursor.getString(cursor.getColumnIndex("rest_reason")));
      run.setRunLink(cursor.getString(cursor.getColumnIndex("runLink")));
      run.setGearLinks(cursor.getString(cursor.getColumnIndex("gearLinks")));
      run.setNewGearLinks(cursor.getString(cursor.getColumnIndex("newGearLinks")));
      run.setRouteMapLink(cursor.getString(cursor.getColumnIndex("routeMapLink")));
      
      
      return run;
   }

   public void setLocalTimeStamp(String aStamp) {
      this.mLocalTimeStamp = aStamp;
   }
   
   public String getLocalTimeStamp()
   {
      return mLocalTimeStamp;
   }

   public Integer getIsRest() {
      return mIsRest;
   }
   
   public void setIsRest(Integer aIsRest) {
      this.mIsRest = aIsRest;
   }
   
   public String getRestReason() {
      return mRestReason;
   }
   
   public void setRestReason(String aRestReason) {
      this.mRestReason = aRestReason;
   }

   public String getRunLink() {
      return mRunLink;
   }
   
   public void setRunLink(String aRunLink) {
   this.mRunLink = aRunLink;
   }
   
   public String getGearLinks() 
	 {
	    return mGearLinks;
	 }

	 public void setGearLinks(String aGearLinks) 
	 {
	    this.mGearLinks = aGearLinks;
	 }
   
   public String getNewGearLinks() 
   {
      return mNewGearLinks;
   }

   public void setNewGearLinks(String aNewGearLink) 
   {
      this.mNewGearLinks = aNewGearLink;
   }
   
   public String getRouteMapLink() 
   {
      return mRouteMapLink;
   }

   public void setRouteMapLink(String aMapLinks) 
   {
      // A NULL routeMapLink column is stored as null; the text "null" is stored as an empty string.
      if("null".equalsIgnoreCase(aMapLinks))
      {
         this.mRouteMapLink = "";
      }
      else
      {
         this.mRouteMapLink = aMapLinks;
      }
   }
}
