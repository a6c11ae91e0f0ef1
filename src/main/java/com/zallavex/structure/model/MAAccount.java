/*
 * Plain holder of one account's profile, units, link strings, identifiers, flags and auth token,
 * with public fields and no behaviour; nothing here checks or converts any value.
 */
package com.zallavex.structure.model;

public class MAAccount {
    public String firstName;
    public String lastName;
    public String gender;
    public String email;
    /**
     * Height and weight are bare ints, and their units are kept apart in heightUnits and
     * weightUnits, so a number means nothing without its unit string.
     */
    public int height;
    public String heightUnits;
    public int weight;
    public String weightUnits;
    public String siteUrl;
    public String profileUrl;
    public String location;
    public String previewUrl;
    public String locale;
    public String planCourse;
    public String serviceType;
    public String serviceLink;
    public String notificationSettingsLink;
    public String currentPlanLink;
    public String runsLink;
    public String icalLink;
    public String gearLink;

    public String createdAt;
    public String updatedAt;
    public String profileLink;
    public String birthDate;
    public String distanceUnits;

    public int accountId;
    public int v2Id;
    public int runDistance;

    public boolean isProfilePublic;
    public boolean emailConfirmed;
    public boolean isFacebookConnected;

    public String authToken;
}
