/*
 * Training plan with a course code, dates, a distance, a predicted time, menu and phase lookups by
 * key and a list of planned days, plus a copy constructor.
 */
package com.zallavex.structure.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MAPlan {
    public String courseCode;
    public Date eventDate;
    public int fastDistance;
    public Date startDate;
    public int predictedTimeInSeconds;
    public HashMap<String, MAMenu> menus;
    public HashMap<String, MAPhase> phases;

    public ArrayList<MADay> plannedRuns;

    public MAPlan() {
        super();
    }

    /**
     * Builds a new list, so adding or removing days on the copy leaves orig's list alone. The
     * MADay objects, both maps and the Date objects stay shared with orig.
     */
    public MAPlan(MAPlan orig) {
        this.courseCode = orig.courseCode;
        this.eventDate = orig.eventDate;
        this.fastDistance = orig.fastDistance;
        this.menus = orig.menus;
        this.phases = orig.phases;

        this.plannedRuns = new ArrayList<MADay>();

        // A null orig.plannedRuns throws NullPointerException here.
        for (MADay day : orig.plannedRuns) {
            this.plannedRuns.add(day);
        }

        this.startDate = orig.startDate;
        this.predictedTimeInSeconds = orig.predictedTimeInSeconds;
    }

}
