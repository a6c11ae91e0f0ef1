/*
 * Holds the enums passed between screens as launch triggers and a helper that turns dp into
 * pixels.
 */
package com.zallavex.structure.utility;

import android.content.res.Resources;

import java.io.Serializable;

/**
 * Values shared between screens. The trigger enums travel as the Serializable "trigger" extra and
 * tell the opened screen where it was opened from.
 */
public class Constants {

    /** Why ActivityMain was opened. */
    public enum ActivityMainTrigger implements Serializable {
        kActivityMain_FromSignActivity
    }

    /** Where ActivityLogARun was opened from. */
    public enum LogARunTrigger implements Serializable {
        kLogARun_FromActivity,
        kLogARun_FromPlan,
        kLogARun_FromRun,
        kLogARun_FromActivityEdit
    }

    /** Where ActivityLogARest was opened from. */
    public enum LogARestTrigger implements Serializable {
        kLogARest_FromActivity,
        kLogARest_FromPlan,
        kLogARest_FromMenu,
        kLogARest_FromRun,
        kLogARest_FromActivityEdit
    }

    /**
     * Converts density-independent pixels to pixels with the system's display density, so no
     * Context is needed. Example: 65 dp on a 2.0 density screen gives 130 px.
     */
    public static float dpToPx(int dp) {
        // The system Resources need no Context and describe the default display; the result is a
        // float that is not rounded, so callers wanting whole pixels round it themselves.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
