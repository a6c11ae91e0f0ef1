/*
 * Wraps SqlHelper with thin query, insert, update, delete, close and table-copy helpers, each of
 * which opens the writable database first. The helper and the database name are static and are
 * replaced by each new instance, so all instances then use the most recently built helper.
 */
package com.telvedex.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.telvedex.myasics.utils.PropertiesUtil;

public class DataSource 
{

   private static SqlHelper         fSqlHelper;
   private static String            DATABASE_NAME;
   /**
    * Raising this number makes SqlHelper.onUpgrade run on devices holding an older database, and
    * that drops every table.
    */
   public static final int VERSION = 15;
   
   public DataSource( Context aContext )
   {
      DATABASE_NAME = PropertiesUtil.getProperty(aContext, "app.database.name");
      fSqlHelper = new SqlHelper( aContext, DATABASE_NAME,
            null, VERSION );
   }
   
   public Cursor query( Context aContext, String aTable, 
         String[] aProjection, String aSelection,
         String[] aSelectionArgs, String aGroupBy, String aHaving,
         String aSortOrder, String aLimit )
   {
      // The writable database is used for reads as well, so every method works on the same
      // connection.
      SQLiteDatabase db = fSqlHelper.getWritableDatabase();
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      qb.setTables(aTable);
      
      Cursor c = qb.query(db, aProjection, aSelection, aSelectionArgs,
            aGroupBy, aHaving, aSortOrder, aLimit);
      return c;
   }

   public int delete( String aTable, String aWhere, String[] aWhereArgs )
   {
      SQLiteDatabase db = fSqlHelper.getWritableDatabase();
      return db.delete(aTable, aWhere, aWhereArgs);
   }

   public Long insert( String aTable, Object object, ContentValues values )
   {
      SQLiteDatabase sqlitedatabase = fSqlHelper.getWritableDatabase();
      Long id;
      try
      {
         // Other SQLite errors still propagate; only a constraint violation is turned into -1,
         // which AsicsProvider.insert treats as failure.
         id = sqlitedatabase.insertOrThrow(aTable, null, values);
      }
      catch (SQLiteConstraintException sqliteconstraintexception)
      {
         id = Long.valueOf("-1");
      }
      return id;
   }
   
   public void close()
   {
      SQLiteDatabase db = fSqlHelper.getWritableDatabase();  
      db.close();
   }

   public void copyTableContents(String aTable,  String aTable2)
   {
      SQLiteDatabase db = fSqlHelper.getWritableDatabase();
      
      // Columns are copied by position, so both tables need the same columns in the same order; a
      // copied row that repeats a UNIQUE value makes execSQL throw.
      String sql = "INSERT INTO "+aTable2+" SELECT * FROM "+aTable;
      db.execSQL(sql);
   }

   public int update( String table, ContentValues contentValues, String aWhere, String[] aWhereArgs )
   {
      SQLiteDatabase db = fSqlHelper.getWritableDatabase();
      return db.update(table, contentValues, aWhere, aWhereArgs);
   }
}
