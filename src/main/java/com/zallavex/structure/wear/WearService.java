/*
 * Mirrors the app's login, training-plan and run state onto paired wearable nodes through the
 * Wearable Data Layer. Twelve local-broadcast actions make notificationReceiver rebuild a full
 * snapshot from SharedWorker via writeSharedData and put it at "/wear". Three more actions make
 * their own receivers put pace, goal or plan notification items at that same path, tagged with
 * action "notification" and a type. onCreate takes SharedWorker from the application, connects the
 * GoogleApiClient and registers every receiver, and onDestroy undoes both. connectedDevices
 * follows wearable nodes through an initial node query and the NodeListener callbacks.
 */
package com.zallavex.structure.wear;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MAMenu;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Bound, in-process service that also hears wearable nodes joining and leaving once onConnected
 * registers it as a NodeListener.
 */
public class WearService extends Service implements NodeApi.NodeListener{
	public static final String TAG = "WearService";
	/**
	 * Application-wide state read by writeSharedData on every broadcast; assigned in onCreate
	 * before the receivers are registered, so no receiver runs without it.
	 */
	SharedWorker sharedWorker;
	private final WearServiceBinder binder = new WearServiceBinder();
    public static final int GOAL_NOTIFICATION_ID = 212;
    public static final int PACE_NOTIFICATION_ID = 211;
    private NotificationManager mNotificationManager;
	/**
	 * Built and connected in onCreate and disconnected in onDestroy; every data item put goes
	 * through it.
	 */
	GoogleApiClient mGoogleApiClient;
	
	/**
	 * Wearable nodes known to this service. The first successful getConnectedNodes result replaces
	 * the whole list, onPeerConnected appends without a duplicate check, and onPeerDisconnected
	 * prunes by id. It is public and is changed from Google API callbacks.
	 */
	public ArrayList<Node> connectedDevices = new ArrayList<Node>(); 
	
	@Override
	public void onCreate() {
        // The cast requires the application object to be an MAApplication; any other type throws
        // ClassCastException here and ends onCreate.
        MAApplication application = (MAApplication)getApplicationContext();
        sharedWorker = application.sharedWorker;

        // connect() is asynchronous, so registering the node listener and querying connected nodes
        // wait for onConnected, when the client can serve those calls.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {

                        Wearable.NodeApi.addListener(mGoogleApiClient, WearService.this);
						Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
								new ResultCallback<NodeApi.GetConnectedNodesResult>() {
									@Override
									public void onResult(NodeApi.GetConnectedNodesResult nodes) {
										// A failed status or an empty node list leaves
										// connectedDevices unchanged rather than clearing it.
										if(nodes.getStatus().isSuccess() && nodes.getNodes().size() > 0) {
											List<Node> nodesList = nodes.getNodes();
											connectedDevices.clear();
											connectedDevices.addAll(nodesList);

											for (Node node : nodesList) {
												String nodeId = node.getId();
												String nodeDisplayName = node.getDisplayName();
												Log.v(TAG, "Connected wearable device displayName = " + nodeDisplayName);
											}
                                        }
									}
								});
					}

					// Suspension is ignored; connectedDevices keeps its entries until peer
					// callbacks change them.
					@Override
					public void onConnectionSuspended(int cause) {
					}
				})
				.addApi(Wearable.API)
				.build();
		
		// connect() returns at once and the receivers are registered right after, so broadcasts
		// can arrive while the client is still connecting.
		mGoogleApiClient.connect();
        registerReceiver();

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same binder instance; callers reach the service through
		// WearServiceBinder.getService.
		return binder;
	}
	
	@Override
	public void onDestroy() {
		// Mirrors onCreate: after unregistering, no broadcast reaches a receiver that would put
		// items through the disconnected client.
		mGoogleApiClient.disconnect();
        unregisterReceiver();
	}
	
	private void registerReceiver() {
		// All twelve state-change actions share notificationReceiver, so any of them triggers a
		// full snapshot rebuild. Because one receiver holds several filters, the single
		// unregisterReceiver call in unregisterReceiver() removes them all.
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_LoginDidFinish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_PlanUpdated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_UnitChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_LogoutDidFinish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_createPlanDidFinish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_PlanTerminated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_RunLoaded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_RunUploaded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_RunEdited"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_RunDeleted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_TimerUpdated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("kNotification_UpdateWear"));            
        // Each notification action has its own receiver, which pulls the intent extras and
        // forwards them to the matching send method.
        LocalBroadcastManager.getInstance(this).registerReceiver(sendGoalNotificationReceiver, new IntentFilter("kNotification_SendGoalNotificationToWear"));            
        LocalBroadcastManager.getInstance(this).registerReceiver(sendPaceNotificationReceiver, new IntentFilter("kNotification_SendPaceNotificationToWear"));            
        LocalBroadcastManager.getInstance(this).registerReceiver(sendPlanNotificationReceiver, new IntentFilter("kNotification_SendPlanNotificationToWear"));            
	}
	
    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendGoalNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendPaceNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendPlanNotificationReceiver);
    } 
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Requests a stop when the app's task is removed; while clients are still bound, the
        // service keeps running until they unbind.
        this.stopSelf();
    }	

    /**
     * Local binder: clients in the same process cast the IBinder from onBind to this type and call
     * getService to reach the running instance.
     */
    public class WearServiceBinder extends Binder {
        public WearService getService() {
            return WearService.this;
        }
    }
    
    /**
     * Builds a fresh request on each broadcast and reads only SharedWorker, never the intent, so
     * every action yields the same kind of snapshot.
     */
    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

			// The notification senders use this same path, so each put replaces whatever item,
			// snapshot or notification, was last written there.
			final String DATA_PATH = "/wear";
            PutDataMapRequest dataMap = PutDataMapRequest.create(DATA_PATH);
            
            // Only a completed login gets the full snapshot. Any other login state sends just
            // isLoggedin false, and that item replaces the earlier one, which drops every plan and
            // run key.
            if (sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
            	dataMap.getDataMap().putBoolean("isLoggedin", true);
            	
            	writeSharedData(dataMap.getDataMap());
            }
            else {
            	dataMap.getDataMap().putBoolean("isLoggedin", false);
            }
			PutDataRequest request = dataMap.asPutDataRequest();
			// The callback body is empty, so the outcome of the put has no effect here.
			com.google.android.gms.common.api.PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, request);
            pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult dataItemResult) {
                        }
                    });

        }
    };

    public BroadcastReceiver sendPaceNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
	    	// A missing extra defaults to 0, the same value writeSharedData uses for a pace within
	    	// its 5 s tolerance.
	    	int paceDiffFlag = intent.getIntExtra("paceDiffFlag", 0);        	
   			sendPaceNotification(paceDiffFlag);
        }
    };

    public BroadcastReceiver sendGoalNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
	    	// getStringExtra gives null when the extra is absent, and that null is passed on to
	    	// sendGoalNotification.
	    	String targetDistanceString = intent.getStringExtra("targetDistanceString");
   			sendGoalNotification(targetDistanceString);
        }
    };

    public BroadcastReceiver sendPlanNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
	    	// Only planTitles and dateTimes reach sendPlanNotification; either list is null when
	    	// its extra is absent.
	    	String titleStr = intent.getStringExtra("title");
	    	double dateTime = intent.getDoubleExtra("dateTime", 0.0);
	    	ArrayList<String> planTitles = intent.getStringArrayListExtra("planTitles");
	    	ArrayList<String> dateTimes = intent.getStringArrayListExtra("dateTimes");
   			sendPlanNotification(planTitles, dateTimes);
        }
    };

    /**
     * Fills dataMap with a snapshot built from SharedWorker: today's targets, the next two planned
     * days, the live run, today's logged run and the tracking state. Keys that do not apply are
     * removed rather than written. Every value is preformatted display text or a flag, so the
     * wearable needs no unit logic.
     */
    private void writeSharedData(DataMap dataMap) {
    	
    	MADay todaysPlan = sharedWorker.currentDayForRun;
		boolean isRest = false;
		boolean hasPlan = false;
		boolean isPlanStarted = false;
		
		// Today counts as rest when no day is selected for the run, its phase code is missing or
		// "none", or its menu code is missing or "R".
		if (todaysPlan == null || todaysPlan.phaseCode == null || todaysPlan.phaseCode.equals("none")
				|| todaysPlan.menuCode == null || todaysPlan.menuCode.equals("R")) {
			isRest = true;
		}		
		
		// Plan bounds are compared with the current instant, time of day included. Before the
		// first day, isRest is forced true, isPlanStarted stays false and hasPlan stays true.
		// After the last day, hasPlan becomes false. In between, the rest test is applied again
		// and isPlanStarted becomes true.
		if (sharedWorker.planLoaded && sharedWorker.plan != null && sharedWorker.plan.plannedRuns != null) {
			hasPlan = true;
			// Treats plannedRuns as date-ordered, taking index 0 as the plan start and the last
			// index as its end.
			MADay firstDay = sharedWorker.plan.plannedRuns.get(0);
			MADay lastDay = sharedWorker.plan.plannedRuns.get(sharedWorker.plan.plannedRuns.size() - 1);
			Date now = new Date();
			if (now.getTime() < firstDay.date.getTime()) { // before plan starts
				isRest = true;
				isPlanStarted = false;
			}
			else if (now.getTime() > lastDay.date.getTime()) { // plan later than plan span
				hasPlan = false;
				isPlanStarted = true;
			}
			else {
				if (todaysPlan == null || todaysPlan.phaseCode == null || todaysPlan.phaseCode.equals("none")
						|| todaysPlan.menuCode == null || todaysPlan.menuCode.equals("R")) {
					isRest = true;
				}		
				isPlanStarted = true;
			}
		}
		
    	dataMap.putBoolean("isRest", isRest);
    	dataMap.putBoolean("hasPlan", hasPlan);
    	
    	// Remove all the data items for plan
    	dataMap.remove("nextPlanDate"); 
    	dataMap.remove("nextPlanTitle");
    	dataMap.remove("nextNextPlanDate");
    	dataMap.remove("nextNextPlanTitle");
    	
    	// Each key removed here is written again below only when its condition holds, so a key
    	// appears in the map only with a current value.
    	dataMap.remove("planTitle");
    	dataMap.remove("targetDistance");
    	dataMap.remove("distanceUnit");
    	dataMap.remove("targetPace");
    	dataMap.remove("paceUnit");
    	
    	// Remove all the data items for run
    	dataMap.remove("currentTimeString");
    	dataMap.remove("currentDistanceString");
    	dataMap.remove("currentPaceString");

    	dataMap.remove("loggedTimeString");
    	dataMap.remove("loggedDistanceString");
    	dataMap.remove("loggedPaceString");
    	
        // Next days, targets, units, the live run and today's logged run are written only for a
        // plan that is running or not yet started.
        if (hasPlan) {
			Date today = new Date();
			SharedWorker.sharedDateFormatter().format(new Date());

	        MADay nextPlan = null;
        	MADay nextNextPlan = null;
			
        	// Next Plan Date & Title
			if (sharedWorker.plan.plannedRuns != null) {
				// Once the plan has started, nextPlan is the first entry, in list order, for which
				// compareDateInDays(today, date) returns 1. nextNextPlan is the entry after it, if
				// there is one. With no match, both stay null.
				if (isPlanStarted) {
					for (int i = 0; i < sharedWorker.plan.plannedRuns.size(); i++) {
						MADay plannedDay = sharedWorker.plan.plannedRuns.get(i);
						
						if (DateUtility.compareDateInDays(today, plannedDay.date) == 1) {
							nextPlan = plannedDay;
							if(i+1 < sharedWorker.plan.plannedRuns.size()) {
								nextNextPlan = sharedWorker.plan.plannedRuns.get(i+1);
							}
							break;
						}
					}
				}
				else {
					// Before the start, the first two planned days are shown, each only if the
					// list is long enough to hold it.
					if (sharedWorker.plan.plannedRuns.size() > 0)
						nextPlan = sharedWorker.plan.plannedRuns.get(0);
					if (sharedWorker.plan.plannedRuns.size() > 1)
						nextNextPlan = sharedWorker.plan.plannedRuns.get(1);
				}
				
				// Each next-day pair is written as a localized date string and a run title from
				// SharedWorker.getRunTitle.
				if(nextPlan != null) {
					String dateStr = DateUtility.localizedStringFromDate(nextPlan.date);
					String planTitleStr = sharedWorker.getRunTitle(nextPlan, true);
					dataMap.putString("nextPlanDate", dateStr);
					dataMap.putString("nextPlanTitle", planTitleStr);
				}
				if(nextNextPlan != null) {
					String dateStr = DateUtility.localizedStringFromDate(nextNextPlan.date);
					String planTitleStr = sharedWorker.getRunTitle(nextNextPlan, true);
					dataMap.putString("nextNextPlanDate", dateStr);
					dataMap.putString("nextNextPlanTitle", planTitleStr);
				}
			}
        	
			// Targets are written only on a non-rest day, so on a rest day planTitle,
			// targetDistance and targetPace stay absent.
			if (!isRest) {
				// Plan Title
				String planTitle = "";
				// The menu is looked up by today's menuCode; with no day, plan or menu map,
				// planTitle stays an empty string.
				if (todaysPlan != null && sharedWorker.plan != null && sharedWorker.plan.menus != null) {
					MAMenu menu = sharedWorker.plan.menus.get(todaysPlan.menuCode);
					planTitle = menu.name;				
				}
				dataMap.putString("planTitle", planTitle);			
	
				// Packet: targetDistance
				String targetDistance = "";
		        String targetDistanceString = null;
		        // The target distance text uses the user's chosen unit and is derived from the
		        // day's distance in meters.
		        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
		            targetDistanceString = sharedWorker.getMileOneDigitWithoutUnitWithoutFloatingPoint(todaysPlan.distanceInMeters);
		        }
		        else {
		        	targetDistanceString = sharedWorker.getKmOneDigitWithoutUnitWithoutFloatingPoint(todaysPlan.distanceInMeters);
		        }
		        targetDistance = targetDistanceString;
				dataMap.putString("targetDistance", targetDistance);
				
				// Packet: targetPace										
				String pace = "";
				ArrayList<Integer> paces = todaysPlan.paces;
				// The number of paces selects the run kind: one for easy, two for a tempo range,
				// four for a fast and a slow range. Any other count leaves pace empty and still
				// puts targetPace as an empty string; a null list puts nothing.
				if (paces != null) {

					if (paces.size() == 1) { // Easy Run
			            double easyPace = paces.get(0);
			            double targetPaceInSecondsPerKm = easyPace;			
			            pace = sharedWorker.getPaceString(targetPaceInSecondsPerKm, false, false);
			            String targetTimeString = sharedWorker.getTargetTimeString(targetPaceInSecondsPerKm, todaysPlan.distanceInMeters);
					}
					else if (paces.size() == 2) { // Tempo Run
			            double tempoPace1 = paces.get(0);
			            double tempoPace2 = paces.get(1);
			            pace = sharedWorker.getPaceStringFrom(tempoPace1, tempoPace2, false, false);
			            String targetTimeString = sharedWorker.getTargetTimeString(tempoPace1, tempoPace2, todaysPlan.distanceInMeters);
					}				
					else if (paces.size() == 4) { // Interval Run
			            double fastPace1 = paces.get(0);
			            double fastPace2 = paces.get(1);
			            double slowPace1 = paces.get(2);
			            double slowPace2 = paces.get(3);
			            pace = sharedWorker.getPaceStringFrom(fastPace1, fastPace2, slowPace1, slowPace2, false, false);					
			            String fastPaceString = sharedWorker.getPaceStringFrom(fastPace1, fastPace2, false, false);
			            String slowPaceString = sharedWorker.getPaceStringFrom(slowPace1, slowPace2, false, false);
			            String fastTimeString = sharedWorker.getTargetTimeString(fastPace1, fastPace2, sharedWorker.plan.fastDistance);
			            String slowTimeString = sharedWorker.getTargetTimeString(slowPace1, slowPace2, todaysPlan.distanceInMeters - sharedWorker.plan.fastDistance);
					}
					dataMap.putString("targetPace", pace);
				}
			}

			// Packet: distanceUnit
	        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
				dataMap.putString("distanceUnit", "mi");
	        	dataMap.putString("paceUnit", getResources().getString(R.string.min_mi));
	        }
	        else {
	        	dataMap.putString("distanceUnit", "km");
	        	dataMap.putString("paceUnit", getResources().getString(R.string.min_km));
	        }
			
			// Live figures are formatted only while SharedWorker holds a current run.
			if (sharedWorker.currentRun != null) {
				int quality = 2;
	    		
    		    double totalTimeOfRun = sharedWorker.currentRun.timeInSeconds;
		        double distanceInMeters = sharedWorker.currentRun.distanceInMeters;
		        double paceInSecondsPerKm = sharedWorker.currentRun.paceInSecondsPerKm;
		        
	    	    // Total seconds are rounded to the nearest second, then split into hours, minutes
	    	    // and seconds. Example: 3725.4 s becomes 3725, which is 1 h with 125 s left, 2 min
	    	    // and 5 s, shown as 1:02:05. 754.6 s becomes 755 and, with no hours, shows as
	    	    // 12:35.
	    	    int totalTimeOfRunInt = (int)(0.5 + totalTimeOfRun);
	    		int totalTimeHour = totalTimeOfRunInt / 3600;
	    		totalTimeOfRunInt = totalTimeOfRunInt % 3600;
	    		int totalTimeMinute = totalTimeOfRunInt / 60;
	    		int totalTimeSecond = totalTimeOfRunInt % 60;
	
	    		String currentTimeString = "";
	    		if (totalTimeHour == 0) {
	    			String HH = String.format("%d", totalTimeMinute);
	    			String MM = String.format("%02d", totalTimeSecond);
	    			currentTimeString = HH + ":" + MM;
	    		}
	    		else {
	    			String HH = String.format("%d", totalTimeHour);
	    			String MM = String.format("%02d", totalTimeMinute);
	    			String SS = String.format("%02d", totalTimeSecond);
	    			currentTimeString = HH + ":" + MM + ":" + SS;
	    		}
				dataMap.putString("currentTimeString", currentTimeString);
	
				int distInMInt = 0;
	    		int distInMInteger = 0;
	    		int distInMDecimal = 0;
	    		String distanceString = "-.--";
	    		double key = 1609.343994140625;
	    		int lPace100S=0, lPace10S=0, lPace1S=0;
		    	
	    		String currentDistanceString = "";
	    		String currentPaceString = "";
	    		
	    		if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
		    		// Miles are meters divided by key, rounded to hundredths. Example: 3218.688 m
		    		// gives just over 2.0; times 100 plus 0.5 truncates to 200, shown as 2.00.
		    		double distMile = distanceInMeters / key;
		    		int distMileNormInt = (int)(100.0 * distMile + 0.5);
		    		currentDistanceString = String.format("%d.%02d", distMileNormInt / 100, distMileNormInt % 100);
				
		    		// Pace: min:ss/mile
	            	int paceInSecondsPerMile =(int) (1.609344 * paceInSecondsPerKm + 0.5);
		
			    	// lPace10S and lPace100S are the tens and units digits of the seconds;
			    	// lPace100S + 10*lPace10S rebuilds the seconds modulo 60.
			    	lPace1S  = paceInSecondsPerMile / 60;
			    	lPace10S = paceInSecondsPerMile % 60 / 10;
			    	lPace100S = paceInSecondsPerMile % 10;	    	
					
				    if(quality < 2)
				    	currentPaceString = "-:--";
				    else
				    	currentPaceString = String.format("%d:%02d", lPace1S, lPace100S + 10*lPace10S);
				}
			    else {		    	
			    	// Example: 5234.4 m rounds to 5234, and adding 5 gives 5239, so 5 whole km and
			    	// 239/10 = 23 hundredths, shown as 5.23. For 5047 m the sum is 5052, the
			    	// hundredths are 5, and the first format pads it to 5.05.
			    	distInMInt = (int)(0.5 + distanceInMeters); //round
			    	distInMInt += 5; //round up to the nearest 0.01km
			    	distInMInteger = distInMInt / 1000; 
			    	distInMDecimal = (distInMInt % 1000) / 10;
					if (distInMDecimal < 10) {
						distanceString = String.format("%d.0%d", distInMInteger, distInMDecimal); 
					}
					else {
						distanceString = String.format("%d.%d", distInMInteger, distInMDecimal);
					}
					currentDistanceString = distanceString;
					
					// Pace: min:ss/km
					int paceInSecondsPerKmInt = (int)(0.5 + paceInSecondsPerKm); //round
					
					lPace1S  = paceInSecondsPerKmInt / 60;
			    	lPace10S = paceInSecondsPerKmInt % 60 / 10;
			    	lPace100S = paceInSecondsPerKmInt % 10;	    	
					
				    if(quality < 2)
				    	currentPaceString = "-:--";
				    else
				    	currentPaceString = String.format("%d:%02d", lPace1S, lPace100S + 10*lPace10S);
		    	}
				
				dataMap.putString("currentDistanceString", currentDistanceString);
				dataMap.putString("currentPaceString", currentPaceString);
			}
			
        	// Today
			boolean hadRun = false;
			
        	MARun lastRun = null;
			// Each list is searched from its end, so the highest-index run dated today wins. A
			// local run takes precedence: the online list is searched only when no local run
			// matches.
			for (int i = sharedWorker.runArrayLocal.size() - 1; i >= 0 ; i--) {
				MARun run = sharedWorker.runArrayLocal.get(i);

				if (DateUtility.isSameDate(today, run.date)) {
					lastRun = run;
					hadRun = true;
					break;
				}
			}
			   
			if (hadRun == false) {
				for (int i = sharedWorker.runArrayOnline.size() - 1; i >= 0 ; i--) {
					MARun run = sharedWorker.runArrayOnline.get(i);

					if (DateUtility.isSameDate(today, run.date)) {
						lastRun = run;
						hadRun = true;
						break;
					}
				}
			}
			   
			if (lastRun != null) {
				int quality = 2;
	    		
    		    // Same formatting as the live run above, written to the logged keys. Example in
    		    // kilometers: 1800.2 s, 6012 m and 299.4 s/km read 30:00, 6.01 and 4:59.
    		    double totalTimeOfRun = lastRun.timeInSeconds;
		        double distanceInMeters = lastRun.distanceInMeters;
		        double paceInSecondsPerKm = lastRun.paceInSecondsPerKm;
		        
	    	    int totalTimeOfRunInt = (int)(0.5 + totalTimeOfRun);
	    		int totalTimeHour = totalTimeOfRunInt / 3600;
	    		totalTimeOfRunInt = totalTimeOfRunInt % 3600;
	    		int totalTimeMinute = totalTimeOfRunInt / 60;
	    		int totalTimeSecond = totalTimeOfRunInt % 60;
	
	    		String loggedTimeString = "";
	    		if (totalTimeHour == 0) {
	    			String HH = String.format("%d", totalTimeMinute);
	    			String MM = String.format("%02d", totalTimeSecond);
	    			loggedTimeString = HH + ":" + MM;
	    		}
	    		else {
	    			String HH = String.format("%d", totalTimeHour);
	    			String MM = String.format("%02d", totalTimeMinute);
	    			String SS = String.format("%02d", totalTimeSecond);
	    			loggedTimeString = HH + ":" + MM + ":" + SS;
	    		}
				dataMap.putString("loggedTimeString", loggedTimeString);
	
				int distInMInt = 0;
	    		int distInMInteger = 0;
	    		int distInMDecimal = 0;
	    		String distanceString = "-.--";
	    		double key = 1609.343994140625;
	    		int lPace100S=0, lPace10S=0, lPace1S=0;
		    	
	    		String loggedDistanceString = "";
	    		String loggedPaceString = "";
	    		
	    		if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
		    		double distMile = distanceInMeters / key;
		    		int distMileNormInt = (int)(100.0 * distMile + 0.5);
		    		loggedDistanceString = String.format("%d.%02d", distMileNormInt / 100, distMileNormInt % 100);
				
		    		// Pace: min:ss/mile
	            	int paceInSecondsPerMile =(int) (1.609344 * paceInSecondsPerKm + 0.5);
		
			    	lPace1S  = paceInSecondsPerMile / 60;
			    	lPace10S = paceInSecondsPerMile % 60 / 10;
			    	lPace100S = paceInSecondsPerMile % 10;	    	
					
				    if(quality < 2)
				    	loggedPaceString = "-:--";
				    else
				    	loggedPaceString = String.format("%d:%02d", lPace1S, lPace100S + 10*lPace10S);
				}
			    else {		    	
			    	distInMInt = (int)(0.5 + distanceInMeters); //round
			    	distInMInt += 5; //round up to the nearest 0.01km
			    	distInMInteger = distInMInt / 1000; 
			    	distInMDecimal = (distInMInt % 1000) / 10;
					if (distInMDecimal < 10) {
						distanceString = String.format("%d.0%d", distInMInteger, distInMDecimal); 
					}
					else {
						distanceString = String.format("%d.%d", distInMInteger, distInMDecimal);
					}
					loggedDistanceString = distanceString;
					
					// Pace: min:ss/km
					int paceInSecondsPerKmInt = (int)(0.5 + paceInSecondsPerKm); //round
					
					lPace1S  = paceInSecondsPerKmInt / 60;
			    	lPace10S = paceInSecondsPerKmInt % 60 / 10;
			    	lPace100S = paceInSecondsPerKmInt % 10;	    	
					
				    if(quality < 2)
				    	loggedPaceString = "-:--";
				    else
				    	loggedPaceString = String.format("%d:%02d", lPace1S, lPace100S + 10*lPace10S);
		    	}
				
				dataMap.putString("loggedDistanceString", loggedDistanceString);
				dataMap.putString("loggedPaceString", loggedPaceString);
			}
        }
		
		//Track State
		if(sharedWorker.getTrackState() == SharedWorker.TrackState.kTrackState_Logging || sharedWorker.getTrackState() == SharedWorker.TrackState.kTrackState_Pause) {
			//Running
			dataMap.putBoolean("isRunning", true);
			
			// This step runs whether or not a plan is active. While logging or paused,
			// paceDiffFlag is put only when today's day has paces. The flag is the signed gap in
			// seconds per km between the current pace, truncated to whole seconds, and the target,
			// or 0 inside a 5 s tolerance.
			if (todaysPlan != null && todaysPlan.paces != null) {
				ArrayList<Integer> paces = todaysPlan.paces;
				int paceDiffFlag = 0;
				if(paces.size() == 1) {
					// Example with one pace: a target of 360.4 rounds to 360. A current pace of
					// 368.7 truncates to 368, a gap of 8, which is above 5, so the flag is 8. A
					// current pace of 357 is a gap of -3 and gives 0.
					int targetPaceInSeconds = (int)(paces.get(0).doubleValue()+0.5);
					int emAd = (int)sharedWorker.currentRun.paceInSecondsPerKm;
	                int paceDifference = emAd-targetPaceInSeconds;
	                if (paceDifference < -5) {
	                    paceDiffFlag = paceDifference;
	                }
	                else if (paceDifference > 5) {
	                    paceDiffFlag = paceDifference;
	                }
	                else {
	                    paceDiffFlag = 0;
	                }
				}
				else if(paces.size() > 1) {
	            	// With two or more paces, index 0 is the faster bound and index 1 is the
	            	// slower bound, as in LocationService's pace alerts. A negative flag means more
	            	// than 5 s faster than the fast bound. A positive flag means more than 5 s
	            	// slower than the slow bound.
	            	int targetPaceInSecondsFaster = (int)(paces.get(0)+0.5);
                    int targetPaceInSecondsSlower = (int)(paces.get(1)+0.5);
	                int emAdFaster = (int)sharedWorker.currentRun.paceInSecondsPerKm;
	                int emAdSlower = (int)sharedWorker.currentRun.paceInSecondsPerKm;
	                // Example: with paces 300 and 330, a current pace of 290 gives -10 and flag
	                // -10. A current pace of 340 gives a slower gap of 10 and flag 10. A current
	                // pace of 320 gives 0.
	                int paceDiffFaster = emAdFaster - targetPaceInSecondsFaster;
                    int paceDiffSlower = emAdSlower - targetPaceInSecondsSlower;
	                if (paceDiffFaster < -5)
	                    paceDiffFlag = paceDiffFaster;
	                else if (paceDiffSlower > 5)
	                    paceDiffFlag = paceDiffSlower;
	                else
	                    paceDiffFlag = 0;
                }				
				dataMap.putInt("paceDiffFlag", paceDiffFlag);
			}
		}
		else {
			//Stop
			dataMap.putBoolean("isRunning", false);
			// Stopping removes the flag key, so no pace gap is sent while not tracking.
			dataMap.remove("paceDiffFlag");
		}
    }
    
    /**
     * Puts a pace notification item at the shared path only while the client is connected;
     * otherwise it logs an error and the notification is dropped. The millisecond timestamp makes
     * each item's content differ from the previous one at that path, so a repeated flag still
     * counts as a data change.
     */
    private void sendPaceNotification(int paceDiffFlag) {
    	if (mGoogleApiClient.isConnected()) {
    		
    	      final String NOTIFICATION_PATH = "/wear";
    	      PutDataMapRequest dataMapRequest = PutDataMapRequest.create(NOTIFICATION_PATH);
    	      dataMapRequest.getDataMap().putString("action","notification");
    	      dataMapRequest.getDataMap().putString("type", "pace");
    	      dataMapRequest.getDataMap().putInt("paceDiffFlag", paceDiffFlag);
    	      dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
    	      PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
    	      
    	      Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
    		
    	}
    	else {
    		Log.e(TAG, "No connection to wearable available!");
    	}
    }
    
    /**
     * Same pattern as sendPaceNotification: carries the target distance text under type "goal",
     * with the same connection check and timestamp.
     */
    private void sendGoalNotification(String targetDistanceString) {
    	if (mGoogleApiClient.isConnected()) {
    		
    	      final String NOTIFICATION_PATH = "/wear";
    	      PutDataMapRequest dataMapRequest = PutDataMapRequest.create(NOTIFICATION_PATH);
    	      dataMapRequest.getDataMap().putString("action","notification");
    	      dataMapRequest.getDataMap().putString("type", "goal");
    	      dataMapRequest.getDataMap().putString("targetDistanceString", targetDistanceString);
    	      dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
    	      PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
    	      
    	      Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
    		
    	}
    	else {
    		Log.e(TAG, "No connection to wearable available!");
    	}
    }
    
    /**
     * Puts a plan notification carrying the title list and the date list side by side, with no
     * connection check and no time field.
     */
    private void sendPlanNotification(ArrayList<String> planTitles, ArrayList<String> dateTimes) {
      final String NOTIFICATION_PATH = "/wear";
      PutDataMapRequest dataMapRequest = PutDataMapRequest.create(NOTIFICATION_PATH);
    	
      dataMapRequest.getDataMap().putString("action","notification");
      dataMapRequest.getDataMap().putString("type", "plan");
      dataMapRequest.getDataMap().putStringArrayList("planTitles", planTitles);
      dataMapRequest.getDataMap().putStringArrayList("dateTimes", dateTimes);
      PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
      
      Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
  	
	}

    /**
     * Appends the peer even when a node with the same id is already listed; onPeerDisconnected
     * later removes every entry with that id.
     */
    @Override
	public void onPeerConnected(Node peer) {
		String id = peer.getId();
		String name = peer.getDisplayName();

		Log.v(TAG, "Wearable device connected. displayName = " + name);
		connectedDevices.add(peer);
		Log.v(TAG, "Wearable device list size is now " + connectedDevices.size());
	}

    @Override
	public void onPeerDisconnected(Node peer) {

		String id = peer.getId();
		String name = peer.getDisplayName();

		Log.v(TAG, "Wearable device connected. displayName = " + name);

		// Matches are collected first and removed afterwards, because removing from
		// connectedDevices inside the for-each loop would throw ConcurrentModificationException.
		ArrayList<Node> devicesToRemove = new ArrayList<Node>();
		for (Node curNode : connectedDevices) {
			if (curNode.getId().equals(peer.getId())) {
				devicesToRemove.add(curNode);
			}
		}
		connectedDevices.removeAll(devicesToRemove);
		Log.v(TAG, "Wearable device list size is now " + connectedDevices.size());
	}

}
