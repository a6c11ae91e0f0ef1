/*
 * Records a run from GPS fixes inside a bound Android service. startCalibrating starts location
 * updates, and onLocationChanged grades each fresh fix and tracks how often fixes are poor. While
 * logging, each fix must pass accuracy limits, a 2 m minimum step and a Kalman prediction check
 * before it is appended to currentRun and its step is added to the distance. A Timer updates the
 * run time every 200 ms, and registered listeners receive fixes, timer ticks and provider status.
 * startCalibrating must come first because it creates the accuracy history that every fix is
 * appended to, and startLogging must come before pause, resume, stop or dismiss.
 */
package com.zallavex.structure.utility;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.model.MALocation;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.model.SharedWorker.TrackState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * Implements the location and GPS status callbacks itself, so startUpdatingLocation registers this
 * instance with LocationManager and every fix and status change arrives in the methods below.
 */
public class LocationService extends Service implements LocationListener, GpsStatus.Listener{
    public static final String LOG_TAG = LocationService.class.getSimpleName();

    /**
     * Clients that bind get this binder, whose getService returns this same instance, so screens
     * call the public methods and read the public fields directly.
     */
    private final LocationServiceBinder binder = new LocationServiceBinder();
    public MARun currentRun;
    public Date startTime;
    public Date lapStartTime;
    /**
     * Whole seconds spent paused since startLogging. TimerCallback subtracts it from the run time,
     * and getNotif adds it to the chronometer base.
     */
    public double timeOfPause;
    public double timeOfPauseInLap;
    /**
     * Set by pauseLogging and cleared by resumeLogging, so it is non-null only while a pause is in
     * progress.
     */
    public Date pauseStartTime;
    public TrackState trackState;
    private Timer timer;

    /**
     * Smooths logged fixes while logging. A new filter replaces it on every pause and after more
     * than three rejections in a row.
     */
    KalmanLatLong kalmanFilter;
    boolean isLocationManagerUpdatingLocation;

    /**
     * Grade of the latest fresh fix, from 5 (under 20 m) down to 1 (200 m or worse). It is 0 until
     * the first fix arrives.
     */
    public int signalStrength = 0;
    int signalCount;
    int lowSignalCount;
    /**
     * lowSignalCount divided by signalCount over all fixes since the last reset.
     * latestNoiseToSignalRatio looks only at the last 10 accuracies once more than 10 exist.
     */
    double noiseToSignalRatio;
    double latestNoiseToSignalRatio;

    int easingCount3km;
    int easingCount1km;
    int easingCount100m;
    int easingCount10m;
    int easingCountBestNav;
    double currentHorizontalAccuracy;
    /**
     * Accuracy of every fresh fix in arrival order, used for the 10-fix window.
     * resetGPSControlParameters does not clear it; only startCalibrating replaces it.
     */
    ArrayList<Double> horizontalAccuracyArray;

    int kMinimumIntervalInMeters;
    public static final int KFILTER_DELTA_THRESHOLD_IN_METERS = 30;
    /**
     * Anchor for measuring each logged step. It is cleared on stop and dismiss, so the first
     * accepted fix of the next logging session adds 0 m.
     */
    Location lastLoggedLocation;
    Location lastSensedLocation;
    /**
     * Fixes older than this many milliseconds are dropped before they are graded or counted.
     */
    long kGPS_AcceptableLocationAgeInMilli;

    // The timer thread walks the listeners while the screens add and remove theirs on the main thread.
    private final Set<LocationServiceListener> listeners = new CopyOnWriteArraySet<LocationServiceListener>();

    /**
     * Obtained in goForeground. Every notification here is posted and cancelled under the id
     * R.drawable.ic_stat_run, so each post replaces the previous one.
     */
    private NotificationManager mgr;
    /**
     * Set to SystemClock.elapsedRealtime() in goForeground and used as the notification
     * chronometer's starting point.
     */
    private long chronoBase;
    public boolean didSendGoalNotification;
    /**
     * Last whole kilometre or mile count for which pace guidance was sent. startLogging resets it
     * to 0.
     */
    int currentHalfKmPoint;
    /**
     * Distance since the last split. insertSplit reads it and resets it.
     */
    private float currentLapDistanceInMeters;

    RemoteViews remoteViews;
    /**
     * True for 200 ms after a notification icon tap is handled, so repeated taps within that time
     * send no second broadcast.
     */
    boolean isProcessingActionFromRemoteView;
    private BroadcastReceiver remoteViewIconReceiver;

    TextToSpeech tts;


    @Override
    public void onCreate() {
        // The 10 s fix age limit and the 2 m minimum step are fixed for the life of the service.
        this.kGPS_AcceptableLocationAgeInMilli = 10000; // 10 sec
        this.kMinimumIntervalInMeters = 2;

        this.kalmanFilter = new KalmanLatLong(3.0f);
        this.isLocationManagerUpdatingLocation = false;

        this.startTime = null;
        this.lapStartTime = null;
        this.pauseStartTime = null;
        this.timeOfPause = 0.0;
        this.timeOfPauseInLap = 0.0;
        // Starting in the Stop state means onLocationChanged neither logs nor reports fixes until
        // startCalibrating or startLogging changes the state.
        this.trackState = TrackState.kTrackState_Stop;

        this.signalCount = 0;
        this.lowSignalCount = 0;
        this.noiseToSignalRatio = 0.0;
        this.latestNoiseToSignalRatio = 0.0;

        this.easingCount3km = 0;
        this.easingCount1km = 0;
        this.easingCount100m = 0;
        this.easingCount10m = 0;
        this.easingCountBestNav = 0;
        this.currentHorizontalAccuracy = 0.0;
        this.horizontalAccuracyArray = null;

        this.lastLoggedLocation = null;
        this.lastSensedLocation = null;


        // Notification
        this.didSendGoalNotification = false;
        // Created once. getNotif updates these same views for every notification it builds.
        this.remoteViews =
                new RemoteViews(getPackageName(), R.layout.notification_running);
        this.isProcessingActionFromRemoteView = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it. onStartCommand
        // may then receive a null intent, which is not read here.
        return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(LOG_TAG, "onRebind ");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "onUnbind ");
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy ");
        // The receiver exists only if getNotif has run at least once, so it is unregistered only
        // in that case.
        if (remoteViewIconReceiver != null) {
            unregisterReceiver(remoteViewIconReceiver);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the user removes the app's task, location updates stop, the running notification is
        // removed and the service stops itself.
        Log.d(LOG_TAG, "onTaskRemoved ");

        if (this.isLocationManagerUpdatingLocation) {
            this.stopUpdatingLocation();
            this.isLocationManagerUpdatingLocation = false;
        }

        if (this.mgr != null) {
            this.mgr.cancel(R.drawable.ic_stat_run);
        }

        this.stopSelf();
    }

    @Override
    public void onLocationChanged(Location newLocation) {

        // Fixes with a negative accuracy are rejected along with null ones, before any counter
        // changes.
        if(newLocation == null)
            return;

        if(newLocation.getAccuracy() < 0)
            return;

        // If the location is old, then ignore it.
        long locationAge = this.getLocationAge(newLocation);
        // Example: a fix 12,000 ms old exceeds the 10,000 ms limit and is dropped, so it never
        // reaches signalCount or the accuracy history.
        if (locationAge > this.kGPS_AcceptableLocationAgeInMilli) {
            return;
        }

        this.currentHorizontalAccuracy = (double) newLocation.getAccuracy();
        this.lastSensedLocation = newLocation;

        this.signalCount += 1;
        int intCurrentHorizontalAccuracy = (int) this.currentHorizontalAccuracy;

        // Accuracy is truncated before grading. For example, 35.7 m becomes 35, which grades 4,
        // and 150 m grades 2 and counts as a low signal.
        if (intCurrentHorizontalAccuracy < 20) { // 20 meters is our best accuracy level
            this.signalStrength = 5; // best
        }
        else if (intCurrentHorizontalAccuracy < 40 ) {
            this.signalStrength = 4;
        }
        else if (intCurrentHorizontalAccuracy < 80 ) {
            this.signalStrength = 3;
        }
        else if (intCurrentHorizontalAccuracy < 200 ) {
            this.signalStrength = 2;
            this.lowSignalCount += 1;
        }
        else {
            this.signalStrength = 1; // worst
            this.lowSignalCount += 1;
        }

        // Example: 3 low fixes out of 12 gives a ratio of 0.25.
        this.noiseToSignalRatio = (double) this.lowSignalCount/(double)this.signalCount;

        // Update latestNoiseToSignalRatio
        this.horizontalAccuracyArray.add(this.currentHorizontalAccuracy);

        // With 11 or more entries, only the last 10 are examined. An accuracy of 80 m or more
        // counts as low, the same cutoff that increments lowSignalCount, so 4 low fixes in the
        // window give 0.4. With 10 or fewer entries, the overall ratio is used instead.
        if(this.horizontalAccuracyArray.size() > 10) {

            // Calculate LatestNoiseToSignalRatio in the latest 10 logs
            int countLowAccuracy = 0;
            for (int i = this.horizontalAccuracyArray.size() - 10; i < this.horizontalAccuracyArray.size(); i++) {
                double curHorizontalAccuracy = this.horizontalAccuracyArray.get(i);
                if (curHorizontalAccuracy >= 80) {
                    countLowAccuracy += 1;
                }
            }
            double countLowAccuracyD = (double) countLowAccuracy;
            this.latestNoiseToSignalRatio = countLowAccuracyD / 10.0;
        }
        else {
            this.latestNoiseToSignalRatio = this.noiseToSignalRatio;
        }

        // Check if it's worth logging the location
        if(trackState == TrackState.kTrackState_Logging) {

            boolean shouldLogThisLocation = false;

            if (this.latestNoiseToSignalRatio < 0.5) { // Consider GPS signals are acceptable

                if (intCurrentHorizontalAccuracy < 200) { // This is a very forgiving GPS accuracy (200 m)
                    shouldLogThisLocation = true;
                }
            }
            else if(this.latestNoiseToSignalRatio < 0.7) {

                if (intCurrentHorizontalAccuracy < 300) { // This is a very forgiving GPS accuracy (300 m)
                    shouldLogThisLocation = true;
                }
            }
            else { // The latest GPS signals are really unstable

                if (intCurrentHorizontalAccuracy < 1000) { // This is a very forgiving GPS accuracy (1 km)
                    shouldLogThisLocation = true;
                }
            }

            float intervalInMeters = 0.0f;
            if (shouldLogThisLocation) {
                // The first accepted fix after logging starts has no anchor, so it is logged with
                // a 0 m step.
                if (lastLoggedLocation == null) {
                    intervalInMeters = 0.0f;
                } else {

                    // If this is the first location coming right after pause and resume, the interval is not counted.
                    boolean isLocationObtainedFisrtTimeAfterResume = false;

                    // pauseLogging flags the last stored point. The first fix after a resume
                    // therefore adds 0 m, so ground covered while paused is not counted.
                    if(this.currentRun != null) {
                        if(this.currentRun.locationList.size() > 0) {
                            MALocation lastLoggedMALocation = this.currentRun.locationList.get(this.currentRun.locationList.size() - 1);
                            if (lastLoggedMALocation.pauseFlag) {
                                isLocationObtainedFisrtTimeAfterResume = true;
                            }
                        }
                    }

                    if(isLocationObtainedFisrtTimeAfterResume) {
                        intervalInMeters = 0.0f;
                    }
                    else {
                        intervalInMeters = newLocation.distanceTo(lastLoggedLocation);

                        // Steps under 2 m are rejected without moving lastLoggedLocation, so
                        // several small moves add up until the fix is at least 2 m from the
                        // anchor.
                        if (intervalInMeters < this.kMinimumIntervalInMeters) {
                            shouldLogThisLocation = false;
                        }
                    }
                }
            }

            // Pace is computed before this fix is stored and sets the filter's process noise as a
            // speed in m/s. For example, 300 s/km gives 1000/300 ≈ 3.33. When there is no pace
            // yet, 3.0 is used.
            HashMap<String, Object>result = this.updatePaceArithLong();
            float predictedDeltaInMeters = 0.0f;

            float pace = ((Double)result.get("pace")).floatValue();
            float Qvalue = 0.0f;
            if(pace == 0.0f) {
                Qvalue = 3.0f;
            }
            else {
                float meterPerSec = 1000.0f / pace;
                Qvalue = meterPerSec;
            }

            // The filter is fed every fix that reaches this point, including ones already rejected
            // above. Its timestamp is the run time in milliseconds, not the fix's own time.
            kalmanFilter.Process(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getAccuracy(), (long)(this.currentRun.timeInSeconds * 1000), Qvalue);

            double predictedLat = kalmanFilter.get_lat();
            double predictedLng = kalmanFilter.get_lng();
            Location predictedLocation = new Location(""); // provider name is unecessary
            predictedLocation.setLatitude(predictedLat);
            predictedLocation.setLongitude(predictedLng);
            predictedDeltaInMeters = predictedLocation.distanceTo(newLocation);

            // A fix more than 30 m from the filter's estimate is rejected. The fourth rejection in
            // a row (count 4) replaces the filter, and any fix within 30 m resets the count.
            if (predictedDeltaInMeters > 30.0f){
                shouldLogThisLocation = false;
                kalmanFilter.consecutiveRejectCount += 1;

                if (kalmanFilter.consecutiveRejectCount > 3) {
                    kalmanFilter = new KalmanLatLong(3.0f); // Restart the filter after repeated rejections
                }
            }
            else {
                kalmanFilter.consecutiveRejectCount = 0;
            }

            if (shouldLogThisLocation) {
                // Distance grows only for accepted fixes, by the step measured from the previous
                // accepted fix.
                currentRun.distanceInMeters += (double) intervalInMeters;
                this.currentLapDistanceInMeters += intervalInMeters;

                MALocation currentLocation = new MALocation();
                currentLocation.location = newLocation;
                // Each stored point takes the timer-driven run time. updatePaceArith uses these
                // times for its time intervals.
                currentLocation.timeInSeconds = currentRun.timeInSeconds;

                currentRun.locationList.add(currentLocation);

                // Update Pace
                HashMap<String, Object> paceData = this.updatePaceArithLong();
                Double paceObject= (Double)paceData.get("pace");
                Integer qualityObject = (Integer)paceData.get("quality");
                currentRun.paceInSecondsPerKm = paceObject;

                this.notifyLocationUpdated(newLocation, true, qualityObject, predictedDeltaInMeters);
                this.lastLoggedLocation = newLocation;

                // Check if we should send notification for static guidance
                SharedWorker sharedWorker =  ((MAApplication)this.getApplication()).sharedWorker;
                // Guidance is active only when today's plan exists, its phaseCode is non-null and
                // not "none", and its menuCode is non-null and not "R".
                boolean didRun = false;
                if(sharedWorker.currentDayForRun != null) {
                    if (sharedWorker.currentDayForRun.phaseCode != null) {
                        if (!sharedWorker.currentDayForRun.phaseCode.equals("none")) {
                            didRun = true;
                        }
                    }

                    String targetMenuCode = sharedWorker.currentDayForRun.menuCode;
                    if(targetMenuCode == null || targetMenuCode.equals("R")) {
                        didRun = false;
                    }
                }

                boolean shouldStopPaceGuidance = false;
                // The goal message fires at most once per logging session, on the first accepted
                // fix that takes the run past the planned distance. The target is formatted in
                // miles or kilometres to match the user's unit.
                if(!this.didSendGoalNotification) {
                    if(didRun) {

                        if(currentRun.distanceInMeters > sharedWorker.currentDayForRun.distanceInMeters) {
                            String targetDistanceString = "";
                            if(sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                                targetDistanceString = sharedWorker.getMileOneDigitWithoutFloatingPoint(sharedWorker.currentDayForRun.distanceInMeters);
                            }
                            else {
                                targetDistanceString = sharedWorker.getKmOneDigitWithoutFloatingPoint(sharedWorker.currentDayForRun.distanceInMeters);
                            }

                            if(sharedWorker.wearService.connectedDevices.size() == 0) {
                                Intent intent = new Intent("kNotification_SendGoalNotificationToSWR30");
                                intent.putExtra("targetDistanceString", targetDistanceString);
                                LocalBroadcastManager.getInstance(this.getApplication()).sendBroadcast(intent);
                            }

                            Intent intentWear = new Intent("kNotification_SendGoalNotificationToWear");
                            intentWear.putExtra("targetDistanceString", targetDistanceString);
                            LocalBroadcastManager.getInstance(this.getApplication()).sendBroadcast(intentWear);

                            // Play TTS
                            this.didSendGoalNotification = true;
                            // Pace guidance is skipped for the same fix that announced the goal.
                            shouldStopPaceGuidance = true;

                            sharedWorker.playGoalVoiceGuidance();
                        }
                    }
                }

                // Distance is converted to whole display units, using 1609.344 m per mile. For
                // example, 2100 m in kilometres gives 2, and if the last announced count was 1,
                // one pace message is sent and the count becomes 2.
                if(didRun) {
                    int currentDisplayDistanceInt = 0;
                    if(sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                        currentDisplayDistanceInt = (int)(currentRun.distanceInMeters / 1609.344f);
                    }
                    else {
                        currentDisplayDistanceInt = (int)(currentRun.distanceInMeters / 1000.0);
                    }

                    if (currentDisplayDistanceInt > currentHalfKmPoint) {
                        currentHalfKmPoint = currentDisplayDistanceInt;
                        ArrayList<Integer> paces = sharedWorker.currentDayForRun.paces;

                        if (paces != null) {
                            if (paces.size() > 0) {

                                int paceDiffFlag = 0;
                                // With a single target, the target is rounded to the nearest
                                // second and a ±5 s band is allowed. For example, a target of
                                // 299.6 becomes 300. A current pace of 310 gives a flag of 10, and
                                // 297 gives 0.
                                if (paces.size() == 1) {
                                    int targetPaceInSecondsPerKm = (int)((double)paces.get(0) + 0.5);

                                    int currentPaceInSecondsPerKm = (int) currentRun.paceInSecondsPerKm;

                                    int diffInSeconds = currentPaceInSecondsPerKm - targetPaceInSecondsPerKm;

                                    if (diffInSeconds < -5) {
                                        paceDiffFlag = diffInSeconds;
                                    } else if (diffInSeconds > 5) {
                                        paceDiffFlag = diffInSeconds;
                                    } else {
                                        paceDiffFlag = 0;
                                    }
                                } else if (paces.size() > 1) {

                                    // With two targets, paces[0] is the fast bound and paces[1] is
                                    // the slow bound. The flag is negative when the runner is more
                                    // than 5 s faster than the fast bound, and positive when more
                                    // than 5 s slower than the slow bound. For example, with
                                    // bounds 280 and 320, a current pace of 330 gives 10.
                                    int targetPaceInSecondsFaster = (int)((double)paces.get(0) + 0.5);
                                    int targetPaceInSecondsSlower = (int)((double)paces.get(1) + 0.5);

                                    int currentPaceInSecondsPerKm = (int) currentRun.paceInSecondsPerKm;

                                    int diffInSecondsFasterPace = currentPaceInSecondsPerKm - targetPaceInSecondsFaster;
                                    int diffInSecondsSlowerPace = currentPaceInSecondsPerKm - targetPaceInSecondsSlower;

                                    if (diffInSecondsFasterPace < -5) {
                                        paceDiffFlag = diffInSecondsFasterPace;
                                    } else if (diffInSecondsSlowerPace > 5) {
                                        paceDiffFlag = diffInSecondsSlowerPace;
                                    } else {
                                        paceDiffFlag = 0;
                                    }
                                }

                                // Send pace notifications
                                if (!shouldStopPaceGuidance) {

                                    if(sharedWorker.wearService.connectedDevices.size() == 0) {
                                        Intent intent = new Intent("kNotification_SendPaceNotificationToSWR30");
                                        intent.putExtra("paceDiffFlag", paceDiffFlag);
                                        LocalBroadcastManager.getInstance(this.getApplication()).sendBroadcast(intent);
                                    }

                                    Intent intentWear = new Intent("kNotification_SendPaceNotificationToWear");
                                    intentWear.putExtra("paceDiffFlag", paceDiffFlag);
                                    LocalBroadcastManager.getInstance(this.getApplication()).sendBroadcast(intentWear);
                                }
                            }
                        }
                    }

                }

                // Other Voice Guidance
                if(!this.didSendGoalNotification) {
                    // Distance-based voice guidance continues only until the goal message has been
                    // sent.
                    sharedWorker.paceGuidanceNotificationReceived(currentRun.distanceInMeters);
                }
            } else { // shouldLogThisLocation = false;
                // Rejected fixes still reach listeners, with isLogging false and no pace quality.
                this.notifyLocationUpdated(newLocation, false, null, predictedDeltaInMeters);
            }
        }
        else if(trackState == TrackState.kTrackState_Calibrating) {
            // While calibrating, every fresh fix is reported but nothing is stored, and no filter
            // or pace work is done.
            this.notifyLocationUpdated(newLocation, false, null, 0.0f);
        }
    }

    /**
     * The noisier the recent signal, the more points pace is averaged over: 30 below a ratio of
     * 0.5, 40 below 0.7, and 50 otherwise.
     */
    private HashMap<String, Object> updatePaceArithLong() {
        int numberOfLocationsForPaceCalc = 0;
        if(this.latestNoiseToSignalRatio < 0.5) {
            numberOfLocationsForPaceCalc = 30;
        }
        else if(this.latestNoiseToSignalRatio < 0.7) {
            numberOfLocationsForPaceCalc = 40;
        }
        else {
            numberOfLocationsForPaceCalc = 50;
        }

        return this.updatePaceArith(numberOfLocationsForPaceCalc);
    }

    /**
     * Walks back from the newest stored point and stops at the first pause-flagged point, which is
     * excluded, so pace uses only the stretch since the last pause. With fewer than half the
     * window size (for example, under 15 of 30), pace and quality are 0. Quality is 1 when all the
     * gathered points are used, and 2 when more than the window exist and only the last N are
     * used. Pace is 1000 × time ÷ distance: 150 m in 30 s gives 200 s/km, and zero distance gives
     * 0.
     */
    private HashMap<String, Object> updatePaceArith(int numberOfLocationsForPaceCalc) {
        double paceToRtn = 0.0;

        // Gather locations until the latest pause.
        ArrayList<MALocation> locationListForPace = new ArrayList<MALocation>();
        if(this.currentRun.locationList.size() > 0) {
            for (int i = this.currentRun.locationList.size() - 1; i >= 0; i--) {
                MALocation location = this.currentRun.locationList.get(i);
                if (location.pauseFlag)
                    break;

                locationListForPace.add(0, location);
            }
        }

        // Calc pace
        boolean isQualityEnough = true;
        int quality = 0;
        if (locationListForPace.size() < numberOfLocationsForPaceCalc / 2) {
            isQualityEnough = false;
        }

        if(!isQualityEnough) {
            paceToRtn = 0.0;
            quality = 0;
        }
        else {
            int offset = 0;
            if (locationListForPace.size() > numberOfLocationsForPaceCalc) {
                offset = locationListForPace.size() - numberOfLocationsForPaceCalc;
                quality = 2;
            }
            else {
                quality = 1;
            }

        double dist = 0;
        double timeInterval = 0;
        for (int i = offset; i < locationListForPace.size() - 1; i++) {
            MALocation loc0 = locationListForPace.get(i);
            MALocation loc1 = locationListForPace.get(i+1);

            dist += loc0.location.distanceTo(loc1.location);
            timeInterval += loc1.timeInSeconds - loc0.timeInSeconds;
        }

        if (dist > 0)
            paceToRtn = (double)1000 * timeInterval / dist; // sec/km
        else
            paceToRtn = 0;
        }

        HashMap<String, Object> paceInfo = new HashMap<>();
        paceInfo.put("pace", paceToRtn);
        paceInfo.put("quality", quality);

        return paceInfo;
    }

    /**
     * On API 17 and later, age is measured on the monotonic elapsed-realtime clock, converting
     * nanoseconds to milliseconds, so wall-clock changes do not affect it. Older versions compare
     * the wall clock with the fix time.
     */
    @SuppressLint("NewApi")
    public long getLocationAge(Location newLocation) {
        long locationAge;
        if (Build.VERSION.SDK_INT >= 17) {
            long currentTimeInMilli = SystemClock.elapsedRealtimeNanos() / 1000000;
            long locationTimeInMilli = newLocation.getElapsedRealtimeNanos() / 1000000;
            locationAge = currentTimeInMilli - locationTimeInMilli;
        } else {
            locationAge = System.currentTimeMillis() - newLocation.getTime();
        }
        return locationAge;
    }


    @Override
    public void onProviderDisabled(String provider) {
        // Only the "gps" provider is reported to listeners. Enabling or disabling any other
        // provider is ignored.
        if(provider.equals("gps")) {
            this.notifyLocationProviderStatusUpdated(false);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if(provider.equals("gps")) {
            this.notifyLocationProviderStatusUpdated(true);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if(provider.equals("gps")) {
            // A status of 0 is LocationProvider.OUT_OF_SERVICE. Any other status, such as
            // temporarily unavailable or available, is reported as available.
            if(status == 0) { // Out of service
                this.notifyLocationProviderStatusUpdated(false);
            }
            else  { // Available or Temporarily Unavailable
                this.notifyLocationProviderStatusUpdated(true);
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {

        // Implement if you need.
    }

    /**
     * Because the listener collection is a set, adding the same listener twice registers it once.
     */
    public void addListener(LocationServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LocationServiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Location updates are requested only if they are not already running. The accuracy history is
     * replaced on every call, but the counters are not reset.
     */
    public void startCalibrating() {
        this.trackState = TrackState.kTrackState_Calibrating;
        if(!this.isLocationManagerUpdatingLocation) {
            this.startUpdatingLocation();
            this.isLocationManagerUpdatingLocation = true;
        }

        this.horizontalAccuracyArray = new ArrayList<Double>();
    }

    public void stopCalibrating() {
        // Returns to Stop, so later fixes, if any arrive, are ignored.
        this.trackState = TrackState.kTrackState_Stop;
        if(this.isLocationManagerUpdatingLocation) {
            this.stopUpdatingLocation();
            this.isLocationManagerUpdatingLocation = false;
        }
    }

    public void startLogging(MARun newRun) {
        // Logging state is set first, and startTime is set before goForeground, which reads it.
        this.trackState = TrackState.kTrackState_Logging;

        this.currentLapDistanceInMeters = 0.0f;
        this.currentHalfKmPoint = 0;
        this.timeOfPause = 0.0;
        this.startTime = new Date();
        this.resetCurrentLapTime();
        this.currentRun = newRun;
        Date now = new Date();
        this.currentRun.date = now;

        // A new Timer is created on every start. stopLogging and dismissLogging cancel it.
        timer = new Timer();

// start immediately (0 millis), run every 200 millis
        timer.scheduleAtFixedRate(new TimerCallback(), 0, 200);

        goForeground();

        // Clears the goal flag so the new run can announce its goal once.
        this.didSendGoalNotification = false;
    }

    public void stopLogging(boolean postImmediate) {

        MAApplication app = (MAApplication) this.getApplication();
        SharedWorker sharedWorker = app.sharedWorker;

        // Falls back to Calibrating rather than Stop, so location updates keep running after the
        // run ends.
        this.trackState = TrackState.kTrackState_Calibrating;
        this.lastLoggedLocation = null;

        this.timer.cancel();
        // Determine plannedRunLink, plannedRunMenuCode, plannedRunDistanceInMetres of currentRun
        if(this.currentRun.plannedRunLink == null) {
            if(sharedWorker.currentDayForRun != null) {
                this.currentRun.plannedRunLink = sharedWorker.currentDayForRun.link;
                this.currentRun.plannedRunMenuCode = sharedWorker.currentDayForRun.menuCode;
                this.currentRun.plannedRunDistanceInMetres = sharedWorker.currentDayForRun.distanceInMeters;
            }
        }

        // Calc AveragePace
        double averagePaceInSecondsPerKmInt = this.currentRun.timeInSeconds * 1000 / this.currentRun.distanceInMeters;
        this.currentRun.paceInSecondsPerKm = averagePaceInSecondsPerKmInt;

        // By postImmediate property, decide whether the current run should be posted immediately.
        if(postImmediate) {
            // --- SharedWorker Start ---
            sharedWorker.runArrayLocal.add(this.currentRun);
            sharedWorker.writeRunLogCache();
            sharedWorker.writeGearCache();

            // --- SharedWorker End ---
            if(sharedWorker.account.authToken != null) {
                if(sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
                    sharedWorker.postRun(this.currentRun);
                }
            }
        }

        this.resetGPSControlParameters();

        removeForeground();
        if (this.mgr != null) {
            this.mgr.cancel(R.drawable.ic_stat_run);
        }
    }

    public void dismissLogging() {
        // Ends the run the same way as stopLogging, but without computing pace, filling plan
        // fields or saving anything.
        this.trackState = TrackState.kTrackState_Calibrating;
        this.lastLoggedLocation = null;

        this.timer.cancel();
        this.resetGPSControlParameters();
        removeForeground();
        if (this.mgr != null) {
            this.mgr.cancel(R.drawable.ic_stat_run);
        }
    }

    /**
     * Clears the counters, ratios and anchors but leaves the accuracy history in place, so the
     * 10-fix window still includes fixes from before the reset.
     */
    private void resetGPSControlParameters() {

        this.signalCount = 0;
        this.lowSignalCount = 0;
        this.noiseToSignalRatio = 0.0;
        this.latestNoiseToSignalRatio = 0.0;

        this.easingCount3km = 0;
        this.easingCount1km = 0;
        this.easingCount100m = 0;
        this.easingCount10m = 0;
        this.easingCountBestNav = 0;
        this.currentHorizontalAccuracy = 0.0;

        this.lastLoggedLocation = null;
        this.lastSensedLocation = null;
    }

    /**
     * Flagging the last stored point makes both pace and the next step's distance restart from the
     * first fix after the resume. The filter is also restarted, so the post-pause position is not
     * judged against the pre-pause estimate.
     */
    public void pauseLogging() {
        trackState = TrackState.kTrackState_Pause;
        pauseStartTime = new Date();

        if(this.currentRun != null) {
            if(this.currentRun.locationList != null) {
                if(this.currentRun.locationList.size() > 0) {
                    MALocation lastLocation = currentRun.locationList.get(currentRun.locationList.size() - 1);
                    lastLocation.pauseFlag = true;
                }
            }
        }

        // Reset KalmanFilter
        this.kalmanFilter = new KalmanLatLong(3.0f);

        // Posts the paused notification with a start icon and a stopped chronometer. This relies
        // on mgr, which goForeground sets.
        mgr.notify(R.drawable.ic_stat_run, getNotif(R.drawable.run_start_button, R.drawable.ic_stat_run, getString(R.string.app_name), "Paused", false).setPriority(Notification.PRIORITY_HIGH).build());
    }

    public void resumeLogging() {
        trackState = TrackState.kTrackState_Logging;

        if(pauseStartTime != null) {
            Date now = new Date();
            // The pause length is truncated to whole seconds before it is added to both pause
            // totals. For example, 95,400 ms adds 95 s.
            double timeInterval = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - pauseStartTime.getTime());
            this.timeOfPause += timeInterval;
            this.timeOfPauseInLap += timeInterval;
            pauseStartTime = null;
        }
        // The chronometer restarts with its base moved later by the updated timeOfPause, so it
        // excludes the pause.
        mgr.notify(R.drawable.ic_stat_run, getNotif(R.drawable.run_pause_button, R.drawable.ic_stat_run, getString(R.string.app_name), "Running", true).setPriority(Notification.PRIORITY_HIGH).build());
    }

    public double currentLapTime() {
        Date now = new Date();
        // Returns whole seconds since lapStartTime minus completed pauses in this lap. A pause
        // still in progress is not subtracted, unlike in insertSplit.
        double interval = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - lapStartTime.getTime());
        return interval - this.timeOfPauseInLap;
    }

    public void resetCurrentLapTime() {
        this.lapStartTime = new Date();
        this.timeOfPauseInLap = 0.0;
    }

    /**
     * Asks for fine-accuracy updates at least 1000 ms and 1 m apart. A null looper means callbacks
     * are delivered on the calling thread's looper. Errors are only logged, and the caller still
     * marks updates as running.
     */
    private void startUpdatingLocation() {

        Integer gpsFreqInMillis = 1000;
        Integer gpsFreqInDistance = 1;
        LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

            criteria.setAltitudeRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setCostAllowed(true);
            criteria.setBearingRequired(false);

            //API level 9 and up
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);

            locationManager.requestLocationUpdates(
                    gpsFreqInMillis, gpsFreqInDistance, criteria, this, null);
            locationManager.addGpsStatusListener(this);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        } catch (SecurityException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
    }

    private void stopUpdatingLocation() {
        LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    private void notifyLocationUpdated(Location latestLocation, boolean isLogging, Integer paceQuality, float predictedDeltaInMeters) {
        if(latestLocation != null) {

            // Snapshot of the signal counters, log count and timing values. When no run is set,
            // the run-dependent values fall back to 0.
            HashMap<String, Object> debugData = new HashMap<String, Object>();
            debugData.put("currentHorizontalAccuracy", this.currentHorizontalAccuracy);
            debugData.put("signalCount", this.signalCount);
            debugData.put("lowSignalCount", this.lowSignalCount);
            if (this.currentRun == null) {
                debugData.put("logCount", 0);
            } else {
                debugData.put("logCount", this.currentRun.locationList.size());
            }

            debugData.put("noiseToSignalRatio", this.noiseToSignalRatio);
            debugData.put("latestNoiseToSignalRatio", this.latestNoiseToSignalRatio);

            debugData.put("providerName", latestLocation.getProvider());

            if (this.currentRun == null) {
                debugData.put("logTime", (long) 0);
            } else {
                debugData.put("logTime", (long) this.currentRun.timeInSeconds);
            }

            long systemTimeInSec = System.currentTimeMillis() / 1000;
            long totalPausedTimeInSec = (long) this.timeOfPause;

            debugData.put("systemimeInSec", systemTimeInSec);
            if (startTime == null) {
                debugData.put("startTimeInSec", (long) 0);
            } else {
                debugData.put("startTimeInSec", startTime.getTime());
            }
            debugData.put("totalPausedTimeInSec", totalPausedTimeInSec);
            debugData.put("predDelta", predictedDeltaInMeters);

            // Listeners that register or unregister during this loop do not disturb it, because
            // the set is copy-on-write.
            for (LocationServiceListener listener : listeners) {
                listener.onLocationChange(latestLocation, this.signalStrength, isLogging, paceQuality, debugData);
            }
        }
    }

    private void notifyLocationProviderStatusUpdated(boolean isLocationProviderAvailable) {
        for (LocationServiceListener listener : listeners) {
            listener.OnLocationProviderStatusChanged(isLocationProviderAvailable);
        }
    }

    public long getChronoBase() {
        return chronoBase;
    }

    public void setChronoBase(long chronoBase) {
        this.chronoBase = chronoBase;
    }

    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    private void goForeground() {
        Date now = new Date();
        // Records the chronometer base as the current elapsed realtime, then posts the running
        // notification and starts the foreground service under the same id, so only one
        // notification is shown.
        long elapsed = now.getTime() - startTime.getTime();
        setChronoBase(SystemClock.elapsedRealtime());

        mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification notification = getNotif(R.drawable.run_pause_button,  R.drawable.ic_stat_run, getString(R.string.app_name), "Running", true).setPriority(Notification.PRIORITY_HIGH).build();
        mgr.notify(R.drawable.ic_stat_run, notification);

        startForeground(R.drawable.ic_stat_run, notification);
    }

    private void removeForeground() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * The chronometer base is chronoBase plus the paused milliseconds. Because the chronometer
     * shows now minus base, 60 s of pause pushes the base 60,000 ms later and the displayed time
     * drops by 60 s.
     */
    private Notification.Builder getNotif(int mainIcon, int icon, CharSequence title, CharSequence text, Boolean isClockRunning) {
        // --- Set up Views

        remoteViews.setChronometer(R.id.notif_chrono, getChronoBase() + (long)(this.timeOfPause * 1000) , null, isClockRunning);
        remoteViews.setImageViewResource(R.id.notif_icon, mainIcon);
        remoteViews.setTextViewText(R.id.notif_top_text, title);
        remoteViews.setTextViewText(R.id.notif_bottom_text, text);

        // ---

        Intent notificationIntent = new Intent(this, ActivityMain.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
               notificationIntent,
                0);

        // Broadcast Receiver, registered once for the service
        if (remoteViewIconReceiver == null) {
            remoteViewIconReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (trackState == TrackState.kTrackState_Logging) {

                            if (isProcessingActionFromRemoteView == false) {
                                isProcessingActionFromRemoteView = true;
                                Intent intentPauseAction = new Intent("kNotification_PauseActionFromRemoteView");
                                LocalBroadcastManager.getInstance(LocationService.this).sendBroadcast(intentPauseAction);

                                // The Handler is tied to the receiver's thread and clears the tap
                                // guard 200 ms later.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        isProcessingActionFromRemoteView = false;
                                    }
                                }, 200);
                            }
                        }

                        else if (trackState == TrackState.kTrackState_Pause) {
                            if (isProcessingActionFromRemoteView == false) {
                                isProcessingActionFromRemoteView = true;
                                Intent intentResumeAction = new Intent("kNotification_ResumeActionFromRemoteView");
                                LocalBroadcastManager.getInstance(LocationService.this).sendBroadcast(intentResumeAction);

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        isProcessingActionFromRemoteView = false;
                                    }
                                }, 200);
                            }
                        }
                    }
                };
            registerReceiver(remoteViewIconReceiver, new IntentFilter("RemoteViewIconClickedBroadcast"));
        }

        // Create Pending intents to emulate notification button
        PendingIntent pi = PendingIntent.getBroadcast(
                this, // context
                0, // requestCode
                new Intent("RemoteViewIconClickedBroadcast"), // intent
                0 // flags
        );

        remoteViews.setOnClickPendingIntent(
                R.id.notif_icon, // the view ID
                pi
        );



        // The notification is marked ongoing so the user cannot swipe it away while the run is
        // active. Tapping its body brings ActivityMain forward instead of stacking a new copy.
        return new Notification.Builder(this)
            .setSmallIcon(icon)
            .setTicker(title)
            .setContentTitle(title)
            .setContentText(text)
                .setContent(remoteViews)
            .setContentIntent(contentIntent)
            .setOngoing(true);
    }

    public void insertSplit(boolean playGuidance) {
        // Laps under 1 m are not split.
        if(this.currentLapDistanceInMeters < 1.0) {
            return;
        }
        // A pause still in progress counts toward the lap's paused time. For example, a lap
        // started 400 s ago with 30 s of finished pauses and 10 s of current pause gives 360 s of
        // lap time.
        double timeOfPauseInLapTillNow = this.timeOfPauseInLap;
        if(pauseStartTime != null) {
            Date now = new Date();
            double timeInterval = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - pauseStartTime.getTime());
            timeOfPauseInLapTillNow += timeInterval;
        }

        Date now = new Date();
        double interval = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - lapStartTime.getTime());
        double lapTimeExcludingPause = interval;
        // The pause is subtracted only when it is shorter than the elapsed time, so lap time never
        // goes negative. Laps under 1 s are then skipped.
        if(interval > timeOfPauseInLapTillNow) {
            lapTimeExcludingPause = interval - timeOfPauseInLapTillNow;
        }

        if(lapTimeExcludingPause < 1.0) {
            return;
        }

        // Starts the next lap at zero time, zero pause and zero distance before any voice guidance
        // plays.
        this.lapStartTime = new Date();
        this.timeOfPauseInLap = 0.0;
        this.currentLapDistanceInMeters = 0.0f;


        if(playGuidance) {
            MAApplication app = (MAApplication) this.getApplication();
            SharedWorker sharedWorker = app.sharedWorker;
            sharedWorker.playSplitVoiceGuidance(lapTimeExcludingPause);
        }


    }

    /**
     * Runs on the Timer thread every 200 ms. Run time is whole elapsed seconds minus total pause:
     * 125,700 ms elapsed with 20 s paused gives 105. Nothing updates while paused, and the resumed
     * pause total makes up the difference after resuming.
     */
    private class TimerCallback extends TimerTask {
        @Override
        public void run() {

            if(trackState == TrackState.kTrackState_Logging) {
                Date now = new Date();
                long diffInMs = now.getTime() - startTime.getTime();
                double interval = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                currentRun.timeInSeconds = interval - timeOfPause;

                for (LocationServiceListener listener : listeners) {
                    listener.onTimerUpdated(currentRun.timeInSeconds);
                }
            }
        }
    }

}
