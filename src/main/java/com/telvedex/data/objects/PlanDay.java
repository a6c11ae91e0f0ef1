/*
 * Mutable calendar-day record with public day, month and year fields and an isOwnMonth flag that
 * starts true, so the three-argument constructor marks the day as within its own month; create
 * wraps the four-argument constructor.
 */
package com.telvedex.data.objects;

import java.io.Serializable;

public class PlanDay implements Serializable
{

    private static final long serialVersionUID = -4673693096570569156L;
    public int dayOfMonth;
	public int month;
	public int year;
	public boolean isOwnMonth = true;
	
	public PlanDay(){}
	
	public PlanDay(int dayOfMonth, int month, int year)
   {
       this.dayOfMonth = dayOfMonth;
       this.month = month;
       this.year = year;
   }
   
   public PlanDay(int dayOfMonth, int month, int year, boolean isOwnMonth)
   {
       this.dayOfMonth = dayOfMonth;
       this.month = month;
       this.year = year;
       this.isOwnMonth = isOwnMonth;
   }
   
   public static PlanDay create(int dayOfMonth, int month, int year, boolean isOwnMonth)
   {
       return new PlanDay(dayOfMonth, month, year, isOwnMonth);
   }
}
