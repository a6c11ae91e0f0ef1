/*
 * Mirrors PlanMessageProfile field for field and key for key, so both read and write rows with the
 * same four upper-case column names and either can unmarshall the other's ContentValues. Its own
 * PHASES and MENUS enums are separate types with the same constants, so values from the two
 * classes are not interchangeable even when their texts match. getComparePhasePosition turns the
 * tag into one of this class's PHASES.
 */
package com.telvedex.data.objects;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class PreviewPlanMessageProfile implements Serializable {
	
	private static final long serialVersionUID = 7686051995168480808L;
	private String messageDesc;
	private String messageName;
	private String messageTag;
	/**
	 * Stays 0 unless a constructor argument, setter, cursor read or unmarshall sets it.
	 */
	private int isPhase = 0;
	
	public PreviewPlanMessageProfile(){}
	
	public PreviewPlanMessageProfile(String messageDesc,String messageName, String messageTag, int isPhase){
		this.messageDesc = messageDesc;
		this.messageName = messageName;
		this.messageTag = messageTag;
		this.isPhase = isPhase;		
	}
	
	public String getMessageDesc() {
		return messageDesc;
	}

	public void setMessageDesc(String messageDesc) {
		this.messageDesc = messageDesc;
	}

	public String getMessageName() {
		return messageName;
	}

	public void setMessageName(String messageName) {
		this.messageName = messageName;
	}

	public String getMessageTag() {
		return messageTag;
	}

	public void setMessageTag(String messageTag) {
		this.messageTag = messageTag;
	}
	
	public int getIsPhase() {
		return isPhase;
	}

	public void setIsPhase(int isPhase) {
		this.isPhase = isPhase;
	}

	/**
	 * Each constant's text is its lower-case name; OTHER doubles as the result when no tag
	 * matches.
	 */
	public enum PHASES {
	    PREP("prep"), BALANCED("balanced"), SPEED("speed"), MILEAGE("mileage"), 
	    SIMULATION("simulation"), TAPERING("tapering"), ADJUSTMENT("adjustment"), 
	    RECOVERY("recovery"), OTHER("other");

	    private final String text;

	    private PHASES(final String text)
	    {
	        this.text = text;
	    }

	    @Override
	    public String toString()
	    {
	        return text;
	    }
	}
	
	public enum MENUS {
	    R("R"), J("J"), C("C"), BU("BU"), 
	    F("F"), P("P"), RP("RP"), 
	    E("E");

	    private final String text;

	    private MENUS(final String text)
	    {
	        this.text = text;
	    }

	    @Override
	    public String toString()
	    {
	        return text;
	    }
	}
	
	/**
	 * Fills the fields from the cursor's current row through the setters; the row must have all
	 * four columns.
	 */
	public static PreviewPlanMessageProfile createMessageFromCursor(Cursor c) {
		PreviewPlanMessageProfile pmp = new PreviewPlanMessageProfile();
		pmp.setMessageDesc(c.getString(c.getColumnIndex("PLAN_MESSAGE_DESC")));
		pmp.setMessageName(c.getString(c.getColumnIndex("PLAN_MESSAGE_NAME")));
		pmp.setMessageTag(c.getString(c.getColumnIndex("PLAN_MESSAGE_TAG")));
		pmp.setIsPhase(c.getInt(c.getColumnIndex("PLAN_IS_PHASE")));
		return pmp;
	}
	
	public static ContentValues marshall(PreviewPlanMessageProfile pmp){
		ContentValues values = new ContentValues();
		values.put("PLAN_MESSAGE_DESC", pmp.getMessageDesc());
		values.put("PLAN_MESSAGE_NAME", pmp.getMessageName());
		values.put("PLAN_MESSAGE_TAG", pmp.getMessageTag());
		values.put("PLAN_IS_PHASE", pmp.getIsPhase());
		return values;
	}
	
	/**
	 * The int constructor parameter forces PLAN_IS_PHASE to be present with a value; absent text
	 * keys become null.
	 */
	public static PreviewPlanMessageProfile unmarshall(ContentValues values) {
		PreviewPlanMessageProfile pmp = new PreviewPlanMessageProfile(
        		values.getAsString("PLAN_MESSAGE_DESC"),
        		values.getAsString("PLAN_MESSAGE_NAME"),
        		values.getAsString("PLAN_MESSAGE_TAG"),
        		values.getAsInteger("PLAN_IS_PHASE")
        );

        return pmp;
    }
	
	/**
	 * Returns the first of PREP through RECOVERY whose text equals the tag ignoring case, or
	 * OTHER: "SPEED" gives SPEED, "race" gives OTHER, and "other" also lands on OTHER through the
	 * fallback. A null tag throws NullPointerException.
	 */
	public PHASES getComparePhasePosition() {
		String pos = this.getMessageTag();

		return pos.equalsIgnoreCase(PHASES.PREP.toString()) ? PHASES.PREP : pos
				.equalsIgnoreCase(PHASES.BALANCED.toString()) ? PHASES.BALANCED
				: pos.equalsIgnoreCase(PHASES.SPEED.toString()) ? PHASES.SPEED : pos
						.equalsIgnoreCase(PHASES.MILEAGE.toString()) ? PHASES.MILEAGE : pos
								.equalsIgnoreCase(PHASES.SIMULATION.toString()) ? PHASES.SIMULATION : pos
										.equalsIgnoreCase(PHASES.TAPERING.toString()) ? PHASES.TAPERING : pos
												.equalsIgnoreCase(PHASES.ADJUSTMENT.toString()) ? PHASES.ADJUSTMENT : pos
														.equalsIgnoreCase(PHASES.RECOVERY.toString()) ? PHASES.RECOVERY
																: PHASES.OTHER;
	}
	
}
