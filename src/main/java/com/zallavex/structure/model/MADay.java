/*
 * Plain holder for one day of a plan: its date, menu and phase codes, paces, distance, position
 * indexes and day flags.
 */
package com.zallavex.structure.model;

import java.util.ArrayList;
import java.util.Date;

public class MADay {

    public Date date;
    public String dateString;
    public String menuCode;
    public String phaseCode;
    public ArrayList<Integer> paces;
    public double distanceInMeters;
    public String link;

    public Date originalDate;
    public int index;
    public int phaseIndex;
    public boolean isToday = false;
    public boolean isTomorrow = false;
    public boolean isFuture;
    /**
     * Starts null, so a day has no run attached unless one is assigned.
     */
    public MARun run = null;
}
