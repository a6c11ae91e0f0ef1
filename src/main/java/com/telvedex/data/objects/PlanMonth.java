/*
 * Mutable month-and-year pair with public fields; create just wraps the two-argument constructor.
 */
package com.telvedex.data.objects;

public class PlanMonth
{
    public int month;
    public int year;
    
    public PlanMonth(){}

    public PlanMonth(int month, int year)
    {
        this.month = month;
        this.year = year;
    }
    
    public static PlanMonth create(int month, int year)
    {
        return new PlanMonth(month, year);
    }
}
