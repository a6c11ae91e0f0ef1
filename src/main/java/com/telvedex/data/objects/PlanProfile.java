/*
 * Holds one plan entry (phase code, menu code, date, original date, distance, paces text, link and
 * an int first-run-of-month flag) and converts it to and from ContentValues, Cursor rows and Java
 * serialization. marshall, unmarshall and createPlanfromCursor use the same eight lower-case keys,
 * so a key change must be made in all three. String fields start empty and distance at 0.0,
 * defaults the empty constructor keeps until a setter runs.
 */
package com.telvedex.data.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlanProfile implements Serializable
{
	private static final long serialVersionUID = -2801382320504937655L;
	private String mPhaseCode = "";
	private String mLink = "";
	private String mDate = "";
	private String mOriginalDate = "";
	private String mMenuCode = "";
	private double mDistance = 0.0;
	private String mPaces = "";
	private int mIsFirstRunOfMonth = 0;

	public PlanProfile()
	{
	}

	/**
	 * distance arrives as a boxed Double and is unboxed on assignment, so null throws
	 * NullPointerException; the strings are stored as given, null included.
	 */
	public PlanProfile(String phaseCode, String link, String date, String originalDate, String menuCode, Double distance, String paces, int isFirstRunOfMonth)
	{
		mPhaseCode = phaseCode;
		mDate = date;
		mDistance = distance;
		mLink = link;
		mMenuCode = menuCode;
		mOriginalDate = originalDate;
		mMenuCode = menuCode;
		mPaces = paces;
		mIsFirstRunOfMonth = isFirstRunOfMonth;
	}
	
	public int getIsFirstRunOfMonth()
	{
		return mIsFirstRunOfMonth;
	}

	public void setIsFirstRunOfMonth(int isFirstRunOfMonth)
	{
		this.mIsFirstRunOfMonth = isFirstRunOfMonth;
	}

	public String getPhaseCode()
	{
		return mPhaseCode;
	}

	public void setPhaseCode(String phaseCode)
	{
		this.mPhaseCode = phaseCode;
	}

	public String getLink()
	{
		return mLink;
	}

	public void setLink(String mLink)
	{
		this.mLink = mLink;
	}

	public String getDate()
	{
		return mDate;
	}

	public void setDate(String mDate)
	{
		this.mDate = mDate;
	}
	
	public String getOriginalDate()
	{
		return mOriginalDate;
	}

	/**
	 * Only mOriginalDate is written; despite its name, the parameter never touches mDate.
	 */
	public void setOriginalDate(String mDate)
	{
		this.mOriginalDate = mDate;
	}

	public String getMenuCode()
	{
		return mMenuCode;
	}

	public void setMenuCode(String mMenuCode)
	{
		this.mMenuCode = mMenuCode;
	}

	public double getDistance()
	{
		return mDistance;
	}

	public void setDistance(double mDistance)
	{
		this.mDistance = mDistance;
	}

	public String getPaces()
	{
		return mPaces;
	}

	public void setPaces(String mPaces)
	{
		this.mPaces = mPaces;
	}

	/**
	 * Each element must be a ContentValues, as from marshallList; other Parcelable types fail the
	 * cast with ClassCastException. An empty array gives an empty list.
	 */
	public static List<PlanProfile> unmarshallList(Parcelable[] plan_list)
	{
		List<PlanProfile> plans = new ArrayList<PlanProfile>();

		for (int i = 0; i < plan_list.length; i++)
		{
			plans.add(unmarshall((ContentValues) plan_list[i]));
		}

		return plans;
	}

	/**
	 * distance and first_run must hold values, since both end up unboxed (Double inside the
	 * constructor, Integer at this call); missing text keys give null fields.
	 */
	public static PlanProfile unmarshall(ContentValues values)
	{
		PlanProfile po = new PlanProfile(
				values.getAsString("phase_code"),
				values.getAsString("link"),
				values.getAsString("date"),
				values.getAsString("original_date"),
				values.getAsString("menu_code"),
				values.getAsDouble("distance"),
				values.getAsString("paces"),
				values.getAsInteger("first_run")
		);

		return po;
	}

	public static ContentValues[] marshallList(List<PlanProfile> plan_list)
	{
		// Sized from the list up front: an empty list gives an empty array, and the output keeps
		// the list's order.
		ContentValues[] vals = new ContentValues[plan_list.size()];

		for (int i = 0; i < vals.length; i++)
		{
			vals[i] = marshall(plan_list.get(i));
		}

		return vals;
	}

	public static ContentValues marshall(PlanProfile plan)
	{
		ContentValues values = new ContentValues();
		values.put("phase_code", plan.getPhaseCode());
		values.put("link", plan.getLink());
		values.put("date", plan.getDate());
		values.put("original_date", plan.getOriginalDate());
		values.put("menu_code", plan.getMenuCode());
		values.put("distance", plan.getDistance());
		values.put("paces", plan.getPaces());
		values.put("first_run", plan.getIsFirstRunOfMonth());
		return values;
	}
	
	/**
	 * Reads the cursor's current row without normalizing text, so a null returned for a text
	 * column replaces the empty-string default with null.
	 */
	public static PlanProfile createPlanfromCursor(Cursor c) {
		PlanProfile po = new PlanProfile();
		po.setPhaseCode(c.getString(c.getColumnIndex("phase_code")));
		po.setLink(c.getString(c.getColumnIndex("link")));
		po.setDate(c.getString(c.getColumnIndex("date")));
		po.setOriginalDate(c.getString(c.getColumnIndex("original_date")));
		po.setMenuCode(c.getString(c.getColumnIndex("menu_code")));
		po.setDistance(c.getDouble(c.getColumnIndex("distance")));
		po.setPaces(c.getString(c.getColumnIndex("paces")));
		po.setIsFirstRunOfMonth(c.getInt(c.getColumnIndex("first_run")));
		return po;
	}
}
