/*
 * Creates and upgrades the app's SQLite schema: seven tables, each with an autoincrement _id and,
 * except lapasics, a UNIQUE column that stops duplicates. DataSource turns a violation of that
 * constraint on insert into -1. onCreate only issues CREATE TABLE IF NOT EXISTS, so onUpgrade can
 * drop everything and call it again to rebuild an empty schema.
 */
package com.telvedex.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvedex.myasics.utils.Utility;

public class SqlHelper extends SQLiteOpenHelper
{

   /**
    * Kept only so that onUpgrade can clear the user preferences.
    */
   private Context mContext;
   
   public SqlHelper( Context aContext, String aName, SQLiteDatabase.CursorFactory aFactory, int aVersion )
   {
      super(aContext, aName, aFactory, aVersion);
      mContext = aContext;
   }

   @Override
   public void onCreate( SQLiteDatabase sqlitedatabase )
   {
      // In SQLite, the declared type LONG contains neither INT nor any text or real keyword, so
      // lapId gets NUMERIC affinity rather than INTEGER.
      String lapDatabase = "CREATE TABLE IF NOT EXISTS " + AsicsProvider.LAP_ASICS_TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "lapId LONG,"
            + "laptimestamp TEXT, "
            + "lapnumber TEXT, "
            + "lapdistance REAL, "
            + "laptime TEXT, "
            + "sync INTEGER, "
            + "lappace REAL);";
      
      // Column names match the keys written by RunProfile.marshall; lapnumber has no matching key
      // there, so rows inserted from a RunProfile leave it NULL. The UNIQUE constraint on runLink
      // still allows many NULL runLink rows, as SQLite treats NULLs as distinct.
      String mRunDatabase = "CREATE TABLE IF NOT EXISTS " + AsicsProvider.RUN_ASICS_TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "timestamp TEXT, "
            + "distance REAL, "
            + "totaltime TEXT, "
            + "sync INTEGER, "
            + "runChildString TEXT, "
            + "lapnumber INTEGER, "
            + "is_rest INTEGER, "
            + "runPlanLink TEXT, "
            + "runLocalTimeStamp TEXT, "
            + "routeMapLink TEXT, "
            + "runLink TEXT,"
            + "rest_reason TEXT, "
            + "pace REAL, "
         	+ "gearLinks TEXT, "
         	+ "newGearLinks TEXT, "
            + " UNIQUE (runLink));";
      
      // The plan table and its preview table have identical column lists in the same order, as do
      // the two message tables; that is what the positional SELECT * in
      // DataSource.copyTableContents relies on.
      String mPlanDatabase = "CREATE TABLE IF NOT EXISTS " + AsicsProvider.PLAN_ASICS_TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "phase_code TEXT, "
            + "link TEXT, "
            + "date TEXT, "
            + "original_date TEXT, "
            + "menu_code TEXT, "
            + "distance REAL, "
            + "paces TEXT, "
            + "first_run INTEGER, "
            + " UNIQUE (original_date));";
      
      String mPlanPreviewDatabase = "CREATE TABLE IF NOT EXISTS " + AsicsProvider.PREVIEW_PLAN_ASICS_TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "phase_code TEXT, "
            + "link TEXT, "
            + "date TEXT, "
            + "original_date TEXT, "
            + "menu_code TEXT, "
            + "distance REAL, "
            + "paces TEXT, "
            + "first_run INTEGER, "
            + " UNIQUE (original_date));";
      
      String mMessagePlanDatabase = "CREATE TABLE IF NOT EXISTS " + AsicsProvider.PLAN_MESSAGE_ASICS_TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "PLAN_MESSAGE_DESC TEXT, "
            + "PLAN_MESSAGE_NAME TEXT, "
            + "PLAN_MESSAGE_TAG TEXT, "
            + "PLAN_IS_PHASE INTEGER, "
            + " UNIQUE (PLAN_MESSAGE_TAG));";
      
      String mMessagePlanPreviewDatabase = "CREATE TABLE IF NOT EXISTS " + AsicsProvider.PREVIEW_PLAN_MESSAGE_ASICS_TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "PLAN_MESSAGE_DESC TEXT, "
            + "PLAN_MESSAGE_NAME TEXT, "
            + "PLAN_MESSAGE_TAG TEXT, "
            + "PLAN_IS_PHASE INTEGER, "
            + " UNIQUE (PLAN_MESSAGE_TAG));";
      
      String gearDatabase = "CREATE TABLE IF NOT EXISTS " + AsicsProvider.GEAR_ASICS_TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "recentlyUsed INTEGER, "
            + "gearLink TEXT, "
            + "productLink TEXT, "
            + "imageIconUrl TEXT, "
            + "imageSmallUrl TEXT, "
            + "imageMediumUrl TEXT, "
            + "imageLargeUrl TEXT, "
            + "gearGender TEXT, "
            + "gearName TEXT, "
            + "isUserGear INTEGER, "
            + "isPromoted INTEGER, "
            + "currentlySelected INTEGER, "
            + " UNIQUE (productLink));";
      
      // No table references another, so the creation order does not matter.
      sqlitedatabase.execSQL(lapDatabase);
      sqlitedatabase.execSQL(mRunDatabase);
      sqlitedatabase.execSQL(mPlanDatabase);
      sqlitedatabase.execSQL(mPlanPreviewDatabase);
      sqlitedatabase.execSQL(mMessagePlanDatabase);
      sqlitedatabase.execSQL(mMessagePlanPreviewDatabase);
      sqlitedatabase.execSQL(gearDatabase);
   }

   @Override
   public void onUpgrade( SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion )
   {
      // SQLiteOpenHelper calls onUpgrade only when the stored version is lower, so this guard
      // always holds there. For example, a database at version 14 opened with VERSION 15 loses all
      // stored rows.
      if (oldVersion < newVersion)
      {
         // If an older DB version found on device, clear the user preferences, drop the tables and create them again
         Utility.clearUserPreferences(mContext);
         String runDatabase = "DROP TABLE IF EXISTS " + AsicsProvider.RUN_ASICS_TABLE;
         String gearDatabase = "DROP TABLE IF EXISTS " + AsicsProvider.GEAR_ASICS_TABLE;
         String lapDatabase = "DROP TABLE IF EXISTS " + AsicsProvider.LAP_ASICS_TABLE;
         String planMessageDatabase = "DROP TABLE IF EXISTS " + AsicsProvider.PLAN_MESSAGE_ASICS_TABLE;
         String planDatabase = "DROP TABLE IF EXISTS " + AsicsProvider.PLAN_ASICS_TABLE;
         String planPreviewDatabase = "DROP TABLE IF EXISTS " + AsicsProvider.PREVIEW_PLAN_ASICS_TABLE;
         String planPreviewMessageDatabase = "DROP TABLE IF EXISTS " + AsicsProvider.PREVIEW_PLAN_MESSAGE_ASICS_TABLE;
         
         sqlitedatabase.execSQL(runDatabase);
         sqlitedatabase.execSQL(gearDatabase);
         sqlitedatabase.execSQL(lapDatabase);
         sqlitedatabase.execSQL(planMessageDatabase);
         sqlitedatabase.execSQL(planDatabase);
         sqlitedatabase.execSQL(planPreviewDatabase);
         sqlitedatabase.execSQL(planPreviewMessageDatabase);
         // Every table is dropped above, so each is recreated with the current schema.
         onCreate(sqlitedatabase);
      }
   }

}
