package com.telvedex.data.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.telvedex.data.resolver.GearColumns;

/**
 * A row of the gear table: a product or a piece of the user's gear. String setters turn null or
 * the text "null" into an empty string, so the getters never return null.
 */
public class GearProfile {

	private int mRecentlyUsed;
	private String mGearLink;
	private String mProductLink;
	private String mImageIconUrl;
	private String mImageSmallUrl;
	private String mImageMediumUrl;
	private String mImageLargeUrl;
	private String mGearGender;
	private String mGearName;
	private int mIsUserGear;
	private int mIsPromoted;
	private int mIsCurrentlySelected;

	public GearProfile() {
	}

	private static String notNull(String value) {
		if (value == null || value.equalsIgnoreCase("null")) {
			return "";
		}
		return value;
	}

	public int getRecentlyUsed() {
		return mRecentlyUsed;
	}

	public void setRecentlyUsed(int recentlyUsed) {
		mRecentlyUsed = recentlyUsed;
	}

	public String getGearLink() {
		return mGearLink;
	}

	public void setGearLink(String gearLink) {
		mGearLink = notNull(gearLink);
	}

	public String getProductLink() {
		return mProductLink;
	}

	public void setProductLink(String productLink) {
		mProductLink = notNull(productLink);
	}

	public String getImageIconUrl() {
		return mImageIconUrl;
	}

	public void setImageIconUrl(String imageIconUrl) {
		mImageIconUrl = notNull(imageIconUrl);
	}

	public String getImageSmallUrl() {
		return mImageSmallUrl;
	}

	public void setImageSmallUrl(String imageSmallUrl) {
		mImageSmallUrl = notNull(imageSmallUrl);
	}

	public String getImageMediumUrl() {
		return mImageMediumUrl;
	}

	public void setImageMediumUrl(String imageMediumUrl) {
		mImageMediumUrl = notNull(imageMediumUrl);
	}

	public String getImageLargeUrl() {
		return mImageLargeUrl;
	}

	public void setImageLargeUrl(String imageLargeUrl) {
		mImageLargeUrl = notNull(imageLargeUrl);
	}

	public String getGearGender() {
		return mGearGender;
	}

	public void setGearGender(String gearGender) {
		mGearGender = notNull(gearGender);
	}

	public String getGearName() {
		return mGearName;
	}

	public void setGearName(String gearName) {
		mGearName = notNull(gearName);
	}

	public int getIsUserGear() {
		return mIsUserGear;
	}

	public void setIsUserGear(int isUserGear) {
		mIsUserGear = isUserGear;
	}

	public int getIsPromoted() {
		return mIsPromoted;
	}

	public void setIsPromoted(int isPromoted) {
		mIsPromoted = isPromoted;
	}

	public int getIsCurrentlySelected() {
		return mIsCurrentlySelected;
	}

	public void setIsCurrentlySelected(int isCurrentlySelected) {
		mIsCurrentlySelected = isCurrentlySelected;
	}

	/**
	 * The gear table row of this gear, without _id.
	 */
	public static ContentValues marshall(GearProfile gear) {
		ContentValues values = new ContentValues();

		values.put(GearColumns.RECENTLY_USED, gear.getRecentlyUsed());
		values.put(GearColumns.GEAR_LINK, gear.getGearLink());
		values.put(GearColumns.PRODUCT_LINK, gear.getProductLink());
		values.put(GearColumns.IMAGE_ICON_URL, gear.getImageIconUrl());
		values.put(GearColumns.IMAGE_SMALL_URL, gear.getImageSmallUrl());
		values.put(GearColumns.IMAGE_MEDIUM_URL, gear.getImageMediumUrl());
		values.put(GearColumns.IMAGE_LARGE_URL, gear.getImageLargeUrl());
		values.put(GearColumns.GEAR_GENDER, gear.getGearGender());
		values.put(GearColumns.GEAR_NAME, gear.getGearName());
		values.put(GearColumns.IS_USER_GEAR, gear.getIsUserGear());
		values.put(GearColumns.IS_PROMOTED, gear.getIsPromoted());
		values.put(GearColumns.CURRENTLY_SELECTED, gear.getIsCurrentlySelected());

		return values;
	}

	/**
	 * Reads the row the cursor is on. The cursor must hold every gear column.
	 */
	public static GearProfile createGearFromCursor(Cursor c) {
		GearProfile gear = new GearProfile();

		gear.setRecentlyUsed(c.getInt(c.getColumnIndex(GearColumns.RECENTLY_USED)));
		gear.setGearLink(c.getString(c.getColumnIndex(GearColumns.GEAR_LINK)));
		gear.setProductLink(c.getString(c.getColumnIndex(GearColumns.PRODUCT_LINK)));
		gear.setImageIconUrl(c.getString(c.getColumnIndex(GearColumns.IMAGE_ICON_URL)));
		gear.setImageSmallUrl(c.getString(c.getColumnIndex(GearColumns.IMAGE_SMALL_URL)));
		gear.setImageMediumUrl(c.getString(c.getColumnIndex(GearColumns.IMAGE_MEDIUM_URL)));
		gear.setImageLargeUrl(c.getString(c.getColumnIndex(GearColumns.IMAGE_LARGE_URL)));
		gear.setGearGender(c.getString(c.getColumnIndex(GearColumns.GEAR_GENDER)));
		gear.setGearName(c.getString(c.getColumnIndex(GearColumns.GEAR_NAME)));
		gear.setIsUserGear(c.getInt(c.getColumnIndex(GearColumns.IS_USER_GEAR)));
		gear.setIsPromoted(c.getInt(c.getColumnIndex(GearColumns.IS_PROMOTED)));
		gear.setIsCurrentlySelected(c.getInt(c.getColumnIndex(GearColumns.CURRENTLY_SELECTED)));

		return gear;
	}
}
