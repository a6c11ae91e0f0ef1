/* Stand-in for Fiksu's FiksuTrackingManager (not served): ad-tracking registrations go nowhere; uploading them does nothing. */
package com.fiksu.asotracking;

import android.content.Context;

public class FiksuTrackingManager {

    public enum RegistrationEvent {
        EVENT1
    }

    private FiksuTrackingManager() {
    }

    public static void uploadRegistration(Context context, RegistrationEvent event) {
    }
}
