/*
 * Plain holder of a course code, its link and several date values, all kept as unparsed strings.
 */
package com.zallavex.structure.model;

public class MACourse {
    public String code;
    public String link;
    public String minDateForBegginer1;
    public String minDateForBegginer2;
    public String minDateForBegginer3;
    public String minDateForBegginer4;
    public String minDateForExperienced;
    public String todayString;

}
