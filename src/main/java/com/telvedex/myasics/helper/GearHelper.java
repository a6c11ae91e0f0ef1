package com.telvedex.myasics.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.GearProfile;
import com.telvedex.data.resolver.GearColumns;
import com.telvedex.myasics.utils.PropertiesUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 
 * Helping class to query and mutate data on the gear contentProvider. Products (promoted and
 * searched) and the user's own gear share the gear table; a row is identified by its product link,
 * which is unique.
 * 
 */
public class GearHelper {

	public static final String LOG_TAG = GearHelper.class.getSimpleName();

	private static Uri getGearUri(Context context) {
		return GearColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority"));
	}

	/**
	 * Insert a GearProfile to the gear table. The product link is unique, so when a row for the
	 * same product already exists (a promoted or searched product that the user now owns) that row
	 * takes the values of the given gear instead, but for the blank gender and images of gear
	 * added from a product, which leave the product's own.
	 * 
	 * @param context
	 * @param gear
	 * @return boolean
	 */
	public static boolean insertGear(Context context, GearProfile gear) {
		Uri gearUri = getGearUri(context);
		Uri returnUri = context.getContentResolver().insert(gearUri, GearProfile.marshall(gear));
		if (returnUri.equals(Uri.EMPTY)) {
			ContentValues values = GearProfile.marshall(gear);
			for (String detail : new String[] { GearColumns.GEAR_GENDER, GearColumns.IMAGE_ICON_URL, GearColumns.IMAGE_SMALL_URL,
					GearColumns.IMAGE_MEDIUM_URL, GearColumns.IMAGE_LARGE_URL }) {
				if ("".equals(values.getAsString(detail))) {
					values.remove(detail);
				}
			}
			int rows = context.getContentResolver().update(gearUri, values, "productLink = ?",
					new String[] { gear.getProductLink() });
			ApplicoLogger.d(LOG_TAG, "insertGear(): existing row updated = " + rows);
			return rows > 0;
		}
		return true;
	}

	/**
	 * Select the gear for the next run.
	 * 
	 * @param context
	 * @param gear
	 * @return boolean
	 */
	public static boolean addGearToCurrent(Context context, GearProfile gear) {
		ContentValues values = new ContentValues();
		values.put("currentlySelected", 1);
		int rows = context.getContentResolver().update(getGearUri(context), values, "productLink = ?",
				new String[] { gear.getProductLink() });
		return rows > 0;
	}

	/**
	 * Deselect the gear: it is neither selected for the next run nor kept from the last one.
	 * 
	 * @param context
	 * @param gear
	 * @return boolean
	 */
	public static boolean removeGearFromCurrent(Context context, GearProfile gear) {
		ContentValues values = new ContentValues();
		values.put("currentlySelected", 0);
		values.put("recentlyUsed", 0);
		int rows = context.getContentResolver().update(getGearUri(context), values, "productLink = ?",
				new String[] { gear.getProductLink() });
		return rows > 0;
	}

	/**
	 * Clear the current selection once a run is logged: the selected gear becomes the recently used
	 * gear, which is offered (checked) again for the next run.
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean removeAllGearFromCurrent(Context context) {
		ContentValues values = new ContentValues();
		values.put("currentlySelected", 0);
		values.put("recentlyUsed", 1);
		int rows = context.getContentResolver().update(getGearUri(context), values, "currentlySelected = ?",
				new String[] { String.valueOf(1) });
		return rows > 0;
	}

	/**
	 * Delete the gear's row. Gear of a catalog product shares the product's row, which becomes the
	 * product again (its links both the product link, as a product not added has them).
	 * 
	 * @param context
	 * @param gear
	 * @return boolean
	 */
	public static boolean deleteGear(Context context, GearProfile gear) {
		if (gear.getProductLink().contains("products")) {
			ContentValues values = new ContentValues();
			values.put("isUserGear", 0);
			values.put("currentlySelected", 0);
			values.put("recentlyUsed", 0);
			values.put("gearLink", gear.getProductLink());
			return context.getContentResolver().update(getGearUri(context), values, "productLink = ?",
					new String[] { gear.getProductLink() }) > 0;
		}
		int rows = context.getContentResolver().delete(getGearUri(context), "productLink = ?",
				new String[] { gear.getProductLink() });
		ApplicoLogger.d(LOG_TAG, "deleteGear(): rows deleted = " + rows);
		return rows > 0;
	}

	/**
	 * Promoted products the user neither owns nor has selected, without the products of the given
	 * gender, sorted by name. An empty list when there are none.
	 * 
	 * @param context
	 * @param gender
	 *            the gender whose products are left out
	 * @return ArrayList<GearProfile>
	 */
	public static ArrayList<GearProfile> getPromotedGear(Context context, String gender) {
		ArrayList<GearProfile> promotedGear = new ArrayList<GearProfile>();
		Cursor cursor = context.getContentResolver().query(getGearUri(context), null,
				"isPromoted = ? AND isUserGear = ? AND currentlySelected = ? AND gearGender != ?",
				new String[] { String.valueOf(1), String.valueOf(0), String.valueOf(0), gender }, "gearName");
		try {
			while (cursor.moveToNext()) {
				promotedGear.add(GearProfile.createGearFromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		return promotedGear;
	}

	/**
	 * The links of the gear worn for a run (the selected and the recently used gear, as the log a
	 * run list shows them) as a JSON array of strings. Gear that is not the user's gear on the
	 * server yet (a product that was not added, or custom gear stored offline) has no gear link to
	 * send and is left out.
	 * 
	 * @param context
	 * @return String
	 */
	public static String getSelectedGearAsJson(Context context) {
		JSONArray gearLinks = new JSONArray();
		Cursor cursor = context.getContentResolver().query(getGearUri(context), null,
				"currentlySelected = ? OR recentlyUsed = ?", new String[] { String.valueOf(1), String.valueOf(1) },
				"gearName");
		try {
			while (cursor.moveToNext()) {
				GearProfile gear = GearProfile.createGearFromCursor(cursor);
				if (gear.getGearLink().length() == 0
						|| (gear.getGearLink().contains("products") && gear.getProductLink().contains("products"))) {
					continue;
				}
				gearLinks.put(gear.getGearLink());
			}
		} finally {
			cursor.close();
		}
		return gearLinks.toString();
	}

	/**
	 * Logout: delete the user's gear and clear the selection of the remaining products.
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean removeUserGear(Context context) {
		Uri gearUri = getGearUri(context);
		int rows = revertUserProducts(context);
		rows += context.getContentResolver().delete(gearUri, "isUserGear = ?", new String[] { String.valueOf(1) });

		ContentValues values = new ContentValues();
		values.put("currentlySelected", 0);
		values.put("recentlyUsed", 0);
		context.getContentResolver().update(gearUri, values, "currentlySelected = ? OR recentlyUsed = ?",
				new String[] { String.valueOf(1), String.valueOf(1) });

		ApplicoLogger.d(LOG_TAG, "removeUserGear(): rows deleted = " + rows);
		return rows > 0;
	}

	/**
	 * Login: delete the stored user gear, so the gear list fetched next holds only the gear of the
	 * account that logged in.
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean resetUserGear(Context context) {
		int rows = revertUserProducts(context);
		rows += context.getContentResolver().delete(getGearUri(context), "isUserGear = ?",
				new String[] { String.valueOf(1) });
		ApplicoLogger.d(LOG_TAG, "resetUserGear(): rows deleted = " + rows);
		return rows > 0;
	}

	private static int revertUserProducts(Context context) {
		ArrayList<GearProfile> products = new ArrayList<GearProfile>();
		Cursor cursor = context.getContentResolver().query(getGearUri(context), null, "isUserGear = ?",
				new String[] { String.valueOf(1) }, null);
		try {
			while (cursor.moveToNext()) {
				GearProfile gear = GearProfile.createGearFromCursor(cursor);
				if (gear.getProductLink().contains("products")) {
					products.add(gear);
				}
			}
		} finally {
			cursor.close();
		}
		int rows = 0;
		for (GearProfile gear : products) {
			if (deleteGear(context, gear)) {
				rows++;
			}
		}
		return rows;
	}

}
