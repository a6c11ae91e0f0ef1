/*
 * Exposes seven SQLite tables as a ContentProvider. Each URI whose single path segment is a table
 * name maps to that table. Every call resolves its URI through matchUri, passes the table name to
 * a DataSource, and calls notifyChange only when a row was actually inserted, updated or deleted.
 * The data source, context, authority and URI matcher are static fields shared by every instance
 * and set in onCreate, so matchUri and the CRUD methods rely on onCreate having run first.
 */
package com.telvedex.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.telvedex.myasics.utils.PropertiesUtil;

import java.util.ArrayList;

public class AsicsProvider extends ContentProvider 
{
   public static final String RUN_ASICS_TABLE                 = "runasics";
   public static final String LAP_ASICS_TABLE                  = "lapasics";
   public static final String PLAN_ASICS_TABLE                  = "planasics";
   public static final String PREVIEW_PLAN_ASICS_TABLE                  = "previewplanasics";
   public static final String PLAN_MESSAGE_ASICS_TABLE                  = "planmessageasics";
   public static final String PREVIEW_PLAN_MESSAGE_ASICS_TABLE                  = "previewplanmessageasics";
   public static final String GEAR_ASICS_TABLE                  = "gear_table";
   /**
    * Static, so the last onCreate to run decides which context and DataSource every instance uses.
    */
   private static Context        fContext;
   private static DataSource     fDataSource;

   private static String         fAuthority;
   public static final int       RUN_USER_ASICS                 = 1;
   public static final int       LAP_USER_ASICS                  = 2;
   public static final int       PLAN_USER_ASICS                  = 3;
   public static final int       PLAN_MESSAGE_USER_ASICS                  = 4;
   public static final int       GEAR                  = 5;
   public static final int       PREVIEW_PLAN_USER_ASICS                  = 6;
   public static final int       PREVIEW_PLAN_MESSAGE_USER_ASICS                  = 7;
   

   public static final String    QUERY_PARAMETER_LIMIT  = "limit";

   /**
    * Built with 0 as the root code. The registered codes are 1 to 7, so neither the root nor an
    * unregistered path can map to a table.
    */
   private static final UriMatcher fUriMatcher           = new UriMatcher(0);

   @Override
   public int delete( Uri uri, String selection, String[] selectionArgs )
   {
      // An unrecognised URI throws IllegalArgumentException here, before the database is touched.
      String dataLocation = matchUri(uri);
      int deleted = fDataSource.delete(dataLocation, selection,
            selectionArgs);

       // Observers are told only when at least one row was removed; a delete matching nothing
       // stays silent.
       if (deleted > 0)
       {  
          fContext.getContentResolver().notifyChange(uri,null);
       }

       return deleted;
   }

   @Override
   public ContentProviderResult[] applyBatch( ArrayList<ContentProviderOperation> operations ) throws OperationApplicationException
   {
      try
      {
         // Uses the default ContentProvider behaviour, which applies the operations one after
         // another through this provider's insert, update and delete; nothing here wraps them in a
         // database transaction.
         return super.applyBatch(operations);
      }
      catch (OperationApplicationException error)
      {
         throw error;
      }
   }

   @Override
   public String getType( Uri uri )
   {
      // No MIME type is reported for any URI.
      return null;
   }

   @Override
   public Uri insert( Uri aUri, ContentValues values )
   {
      String dataLocation = matchUri(aUri);
      // DataSource returns -1 when the row breaks a UNIQUE constraint, for example a second run
      // with an existing runLink.
      Long rowId = fDataSource.insert(dataLocation, null, values);
      // For example, a row id of 12 gives the caller's URI with "/12" appended, and observers of
      // that URI are notified. A -1 from a duplicate gives Uri.EMPTY with no notification. That
      // appended-id URI has an extra path segment, so matchUri does not match it.
      if (rowId > 0)
      {
         Uri uri = ContentUris.withAppendedId(aUri, rowId);
         fContext.getContentResolver().notifyChange(uri,null);
         return uri;
      }
      return Uri.EMPTY;
   }

   @Override
   public boolean onCreate()
   {
      // The authority must be read before initUriMatchers, because every addURI call uses it.
      fAuthority = PropertiesUtil.getProperty(this.getContext(), "app.authority");
      initUriMatchers();
      fContext = this.getContext();
      fDataSource = new DataSource( fContext );
      return true;
   }

   @Override
   public Cursor query( Uri aUri, String[] projection, String selection,
         String[] selectionArgs, String sortOrder )
   {
      String dataLocation = matchUri(aUri);
      // For example, ".../runasics?limit=10" passes "10" as the SQL LIMIT; without the parameter
      // the limit is null and all matching rows come back.
      String limit = aUri.getQueryParameter(QUERY_PARAMETER_LIMIT);
      Cursor cursor = fDataSource.query(fContext, dataLocation, projection, selection, 
            selectionArgs,null,null, sortOrder,limit);
      // Ties the cursor to the query URI, so a later notifyChange on that same URI tells the
      // cursor's observers that its data changed.
      cursor.setNotificationUri(fContext.getContentResolver(), aUri);
      return cursor;
   }

   @Override
   public int update( Uri uri, ContentValues values, String selection,
         String[] selectionArgs )
   {

      String dataLocation = matchUri(uri);
      int updated = 0;
      updated = fDataSource.update(dataLocation, values, selection, selectionArgs);
      if (updated > 0)
      {  
         fContext.getContentResolver().notifyChange(uri,null);
      }

      return updated;
   }

   public static String matchUri( Uri uri )
   {
      String dataLocation;
      
      // Only the seven single-segment paths registered in initUriMatchers give a code handled
      // here; every other URI reaches default.
      switch (fUriMatcher.match(uri))
      {
         case RUN_USER_ASICS:
         {
            dataLocation = RUN_ASICS_TABLE;
            break;
         }
         case LAP_USER_ASICS:
         {
            dataLocation = LAP_ASICS_TABLE;
            break;
         }
         case PLAN_USER_ASICS:
         {
            dataLocation = PLAN_ASICS_TABLE;
            break;
         }
         case PREVIEW_PLAN_USER_ASICS:
         {
            dataLocation = PREVIEW_PLAN_ASICS_TABLE;
            break;
         }
         
         case PLAN_MESSAGE_USER_ASICS:
         {
            dataLocation = PLAN_MESSAGE_ASICS_TABLE;
            break;
         }
         
         case PREVIEW_PLAN_MESSAGE_USER_ASICS:
         {
            dataLocation = PREVIEW_PLAN_MESSAGE_ASICS_TABLE;
            break;
         }
         
         case GEAR:
         {
            dataLocation = GEAR_ASICS_TABLE;
            break;
         }

         default:

            throw new IllegalArgumentException( "Could not match Uri:\t" + uri );
      }
      return dataLocation;
   }
   
   private void initUriMatchers()
   {      
      fUriMatcher.addURI(fAuthority, RUN_ASICS_TABLE, RUN_USER_ASICS);
      fUriMatcher.addURI(fAuthority, LAP_ASICS_TABLE, LAP_USER_ASICS);
      fUriMatcher.addURI(fAuthority, PLAN_ASICS_TABLE, PLAN_USER_ASICS);
      fUriMatcher.addURI(fAuthority, PREVIEW_PLAN_ASICS_TABLE, PREVIEW_PLAN_USER_ASICS);
      fUriMatcher.addURI(fAuthority, PLAN_MESSAGE_ASICS_TABLE, PLAN_MESSAGE_USER_ASICS);
      fUriMatcher.addURI(fAuthority, PREVIEW_PLAN_MESSAGE_ASICS_TABLE, PREVIEW_PLAN_MESSAGE_USER_ASICS);
      fUriMatcher.addURI(fAuthority, GEAR_ASICS_TABLE, GEAR);
   }

}
