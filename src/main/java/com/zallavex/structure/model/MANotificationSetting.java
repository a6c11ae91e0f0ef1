/*
 * Notification preferences that default to enabled, the time string 10:00 and today, with no
 * device name or token.
 */
package com.zallavex.structure.model;

public class MANotificationSetting {
    public boolean isEnabled = true;
    public String timeString = "10:00";
    public boolean isToday = true;
    public String deviceName = null;
    public String deviceToken = null;
}
