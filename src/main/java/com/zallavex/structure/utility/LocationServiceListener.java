package com.zallavex.structure.utility;

import android.location.Location;

import java.util.HashMap;

/**
 * Receives updates from LocationService once registered with addListener.
 */
public interface LocationServiceListener {

    /**
     * A new fix. signalStrength is LocationService's signal level, isLogging whether the fix was
     * logged into the current run, paceQuality the quality of the pace estimate (null when the fix
     * was not logged), debugData the service's internal figures by name.
     */
    void onLocationChange(Location location, int signalStrength, boolean isLogging,
                          Integer paceQuality, HashMap<String, Object> debugData);

    /** The location provider became available (true) or unavailable (false). */
    void OnLocationProviderStatusChanged(boolean isLocationProviderAvailable);

    /** Run time in seconds, without pauses; called from the service's timer thread while logging. */
    void onTimerUpdated(double timeInSeconds);
}
