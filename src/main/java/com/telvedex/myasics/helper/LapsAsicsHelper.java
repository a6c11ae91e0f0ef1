package com.telvedex.myasics.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.resolver.LapColumns;
import com.telvedex.myasics.utils.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Helping class to query and mutate data on lap contentProvider;
 * 
 */
public class LapsAsicsHelper {

	/**
	 * Only declared here; every method in this class reads the authority from PropertiesUtil under
	 * "app.authority" on each call.
	 */
	private static String authority;

	/**
	 * Returns a list of lap details, or null if there are none.
	 * @param context
	 * @return List<LapsProfile>
	 */
	public static List<LapsProfile> getLaps(Context context) {

		List<LapsProfile> lapList = new ArrayList<LapsProfile>();
		Uri lapUri = LapColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority"));
		Cursor lapcursor = context.getContentResolver().query(lapUri, null, null, null, null);

		try {
			// An empty cursor yields null rather than an empty list, so callers must check for
			// null before iterating.
			if (lapcursor.getCount() != 0) {

				while (lapcursor.moveToNext()) {
					lapList.add(LapsProfile.createLapsfromCursor(lapcursor));
				}

			} else
				return null;
		} finally {
			// The cursor is closed in finally, so it is released on the early null return as well
			// as after the loop.
			lapcursor.close();
		}

		return lapList;
	}

	/**
	 * Returns a list of lap details with the given timestamp, or null if there are none.
	 * @param context
	 * @param laptimestamp
	 * @return List<LapsProfile>
	 */
	public static List<LapsProfile> getLapsTimeStamp(Context context, String laptimestamp) {

		List<LapsProfile> lapList = new ArrayList<LapsProfile>();
		Uri lapUri = LapColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority"));
		// String.valueOf on a String argument is the identity unless the argument is null, where
		// it becomes the text "null" and matches nothing.
		Cursor lapcursor = context.getContentResolver().query(lapUri, null, "laptimestamp = ?",
				new String[] { String.valueOf(laptimestamp) }, null);

		try {

			if (lapcursor.getCount() != 0) {

				while (lapcursor.moveToNext()) {
					lapList.add(LapsProfile.createLapsfromCursor(lapcursor));
				}

			} else
				return null;
		} finally {
			lapcursor.close();
		}

		return lapList;
	}

	/**
	 * Insert LapsProfile to Asics DB.
	 * 
	 * @param context
	 * @param lap
	 * @return boolean
	 */
	public static boolean insertLaps(Context context, LapsProfile lap) {
		Uri lapUri = LapColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority"));
		Uri returnUri = context.getContentResolver().insert(lapUri, LapsProfile.marshall(lap));
		// A null Uri or Uri.EMPTY from the provider signals failure and returns false.
		if (returnUri == null || returnUri.equals(Uri.EMPTY)) {
			return false;
		}
		return true;
	}

	/**
	 * Update Laps in the DB.
	 * 
	 * @param context
	 * 
	 * @param lap
	 * @return boolean
	 */
	public static boolean updateLaps(Context context, LapsProfile lap) {
		Uri lapUri = LapColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority"));
		// No selection is passed, so the update applies to whatever rows the provider matches for
		// the bare lap Uri.
		int returnValue = context.getContentResolver().update(lapUri, LapsProfile.marshall(lap), null, null);
		if (returnValue > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Delete all Laps whose sync flag is not 0. Return true if successful, False otherwise.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean deleteLapsExceptLocal(Context context) {
		// Rows whose sync column is "0" are kept.
		int returnValue = context.getContentResolver().delete(LapColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), "sync != ? ",
				new String[] { "0" });
		if (returnValue > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Delete all Laps from the DB. Return true if successful, False otherwise.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean deleteLaps(Context context) {
		// A true result only means at least one row was removed; deleting from an already empty
		// table returns false.
		int returnValue = context.getContentResolver().delete(LapColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, null);
		if (returnValue > 0) {
			return true;
		}
		return false;
	}

}
