/*
 * Smooths a stream of position fixes. Each call to Process blends the new latitude and longitude
 * into the running estimate, weighting by how uncertain the estimate and the fix each are, and
 * callers read the result back through get_lat and get_lng. The timestamp, position and variance
 * are the state that carries between calls. Fixes must arrive in time order: a fix no newer than
 * the last one adds no uncertainty and leaves the stored timestamp as it was.
 */
package com.zallavex.structure.utility;

/**
 * A one-dimensional Kalman filter applied to latitude and longitude together. The measurement
 * noise is the fix's accuracy in metres; the process noise Q is how fast the position may drift,
 * in metres per second. Until the first fix is processed the filter holds no state.
 */
public class KalmanLatLong {

    private static final float MIN_ACCURACY = 1.0f;

    private float Q_metres_per_second;
    private long TimeStamp_milliseconds;
    private double lat;
    private double lng;
    // Variance of the estimate in square metres; negative means no fix has been processed yet.
    private float variance;

    /** Rejected fixes in a row; LocationService rebuilds the filter after more than 3. */
    public int consecutiveRejectCount;

    public KalmanLatLong(float Q_metres_per_second) {
        this.Q_metres_per_second = Q_metres_per_second;
        // -1 marks the filter as empty, so the first Process call takes its fix as it is.
        this.variance = -1;
        this.consecutiveRejectCount = 0;
    }

    public double get_lat() {
        return lat;
    }

    public double get_lng() {
        return lng;
    }

    /**
     * Folds one fix into the estimate. accuracy is the fix's accuracy in metres,
     * TimeStamp_milliseconds the time of the fix, and Q_metres_per_second the process noise from
     * now on. The first fix sets the estimate directly.
     */
    public void Process(double lat_measurement, double lng_measurement, float accuracy,
                        long TimeStamp_milliseconds, float Q_metres_per_second) {
        this.Q_metres_per_second = Q_metres_per_second;

        // Keeps the variance above zero. With an accuracy of 0 and no elapsed time, variance plus
        // accuracy squared could be 0, and the gain would then be 0/0.
        if (accuracy < MIN_ACCURACY) {
            accuracy = MIN_ACCURACY;
        }

        if (variance < 0) {
            this.TimeStamp_milliseconds = TimeStamp_milliseconds;
            lat = lat_measurement;
            lng = lng_measurement;
            // Example: an accuracy of 10 m starts the variance at 100 m².
            variance = accuracy * accuracy;
        } else {
            // The uncertainty grows with the time since the last fix.
            long timeInc_milliseconds = TimeStamp_milliseconds - this.TimeStamp_milliseconds;
            if (timeInc_milliseconds > 0) {
                // Continuing the example: 2000 ms later with Q of 3 m/s, the variance grows by
                // 2000 × 3 × 3 / 1000 = 18, to 118.
                variance += timeInc_milliseconds * this.Q_metres_per_second * this.Q_metres_per_second / 1000;
                this.TimeStamp_milliseconds = TimeStamp_milliseconds;
            }

            // Kalman gain: 0 keeps the estimate, 1 takes the measurement.
            float K = variance / (variance + accuracy * accuracy);
            lat += K * (lat_measurement - lat);
            lng += K * (lng_measurement - lng);
            // With another 10 m fix, K = 118 / (118 + 100) ≈ 0.54. The estimate moves just over
            // halfway to the fix, and the variance drops to about 54.
            variance = (1 - K) * variance;
        }
    }
}
