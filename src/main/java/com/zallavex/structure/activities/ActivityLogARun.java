/*
 * Shows one run for logging or editing as a three-tab screen (info, gear and route), where an
 * intent key resolved through DeliveryBox supplies the run and a trigger value decides the header
 * text, whether the delete button shows, how the date defaults and how saving behaves. onCreate
 * starts a background thread that fetches the account's gear list over HTTP, marks gears the run
 * already links to as selected, and posts the list back to the main thread for the gear fragment.
 * Each tab swaps a lazily created fragment into one shared container, and the first visit to the
 * info tab seeds the shared LogRunTempModel from the run. postRunProcess reads the edited values
 * back from that model, caches the run through SharedWorker and posts or edits it online only when
 * logged in. Deleting removes a local run at once, or, for an online run, waits for a broadcast
 * before closing.
 */
package com.zallavex.structure.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.flurry.android.FlurryAgent;
import com.zallavex.library.UIUtils;
import com.zallavex.structure.fragment.FragmentLogRunGear;
import com.zallavex.structure.fragment.FragmentLogRunInfo;
import com.zallavex.structure.fragment.FragmentLogRunRoute;
import com.zallavex.structure.model.LogRunTempModel;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MAGear;
import com.zallavex.structure.model.MAProduct;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.Constants;
import com.zallavex.structure.utility.DeliveryBox;
import com.zallavex.structure.utility.GtmUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActivityLogARun extends FragmentActivity {
	
	/**
	 * Tab indices compared in selectTab; any value other than TAB_INFO or TAB_GEAR falls through
	 * to the route branch.
	 */
	private final static int TAB_INFO = 0;
	private final static int TAB_GEAR = 1;
	private final static int TAB_ROUTE = 2;
	
	/**
	 * Starts at -1 so that the first selectTab(TAB_INFO) in onCreate is not skipped by selectTab's
	 * equality check.
	 */
	private int selectedTab = -1;
	
	private MARun run;
	/**
	 * Read from the intent extras; stays null when there are no extras, and then the header falls
	 * to the Run details text and the non-edit paths are taken.
	 */
	public Constants.LogARunTrigger trigger;
	
	private FragmentLogRunInfo fragmentLogRunInfo;
	private FragmentLogRunGear fragmentLogRunGear;
	private FragmentLogRunRoute fragmentLogRunRoute; 
	

    private Handler handler = new Handler();
    private SharedWorker sharedWorker;
    /**
     * Set to true only by loadGearList after the whole response has been parsed; the two
     * open...GearActivity methods refuse to start while it is false.
     */
    private boolean gearListLoaded = false;
    
    /**
     * Replaced as a whole by loadGearList and by onActivityResult; it is the list handed to the
     * gear fragment and to the gear screens.
     */
    public ArrayList<MAGear> gearArray = new ArrayList<MAGear>();
    /**
     * Gears chosen for this run; postRunProcess writes exactly this list back into the run.
     */
    public ArrayList<MAGear> selectedGearArray = new ArrayList<MAGear>();
    public ArrayList<MAGear> initialSelectedGears = new ArrayList<MAGear>();
    
    /**
     * When false, postRunProcess logs the manual-run analytics events.
     */
    private boolean shownAfterRealRun = false;
    
    /**
     * Together with gearsSelectionChanged, decides whether onNavLeft asks before closing.
     */
    public boolean runChanged = false;
    public boolean gearsSelectionChanged = false;
    
    private boolean shouldShowBadGPSReceptionAlert = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // requestFeature must come before setContentView, because window features cannot be
        // requested once content has been added.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        this.getActionBar().hide();
        
        this.setContentView(R.layout.activity_log_a_run);
        
        if(this.sharedWorker==null) {
        	if(this.sharedWorker==null) {
        		// Taken from the application object; initRunAndDay, loadGearList and
        		// postRunProcess use it without further null checks.
        		this.sharedWorker = ((MAApplication)this.getApplicationContext()).sharedWorker;
        	}	
	    }
        // ==== PROCESS INPUT DATA ======
        Bundle extras = this.getIntent().getExtras();
    	if(extras!=null) {
    		// The run is handed over by key through DeliveryBox rather than being serialized, so
    		// this screen edits the caller's object in place.
    		String runKey = extras.getString("run");
    		this.run = (MARun) DeliveryBox.getInstance().get(runKey);
    		this.trigger = (Constants.LogARunTrigger) extras.getSerializable("trigger");
    		// Bundle.getBoolean gives false when the key is absent, so no alert is shown by
    		// default.
    		this.shouldShowBadGPSReceptionAlert = extras.getBoolean("shouldShowBadGPSReceptionAlert");
    	}
        
        if(this.trigger==Constants.LogARunTrigger.kLogARun_FromRun) {
        	// the run comes straight from a finished run, so mark it as changed
        	this.runChanged = true;
        	if(this.sharedWorker!=null) {
        		if(this.sharedWorker.isVoiceGuidanceOn) {
        			Handler h = new Handler();
        			// Runs on the main thread 100 ms after onCreate, and only for runs that arrive
        			// from a finished run while voice guidance is on.
        			h.postDelayed(new Runnable() {
        				@Override
        				public void run() {
        					sharedWorker.didFinishRunningGuidance();
        				}
        			}, 100);
	        	}
        	}
        }
        
        // select none of the gear at first.
        this.selectedGearArray = new ArrayList<MAGear>();
        // we need to load the gear list always.
        new Thread(new Runnable() {
  		  public void run() {
  			  loadGearList();
  		   }
  	  }).start();
        
        // Route tab stays visible when the run has at least one location or a routeMapLink; for
        // example, an empty locationList with a null routeMapLink hides it, and a null run hides
        // it too.
        boolean hideRouteTab = false;
    	if(this.run==null) {
    		hideRouteTab = true;
    	}
    	else {
    		if(this.run.locationList!=null && this.run.locationList.size()>0 ) {
	    		hideRouteTab = false;
	    	}
	    	else {
	    		if(this.run.routeMapLink!=null) {
	    			hideRouteTab = false;
	    		}
	    		else {
	    			hideRouteTab = true;	
	    		}
	    	}
    	}
    	if(hideRouteTab) {
    		((LinearLayout)this.findViewById(R.id.linearlayout_tab_route)).setVisibility(View.GONE);
    	}
        
        // FromActivity and FromRun show the Log a Run title, FromActivityEdit shows Activity, and
        // any other trigger, null included, shows Run details.
        if(this.trigger==Constants.LogARunTrigger.kLogARun_FromActivity || this.trigger==Constants.LogARunTrigger.kLogARun_FromRun) {
   	        ((TextView)this.findViewById(R.id.navigation_header_title)).setText(this.getResources().getString(R.string.Log_a_Run));
        }
        else if(this.trigger==Constants.LogARunTrigger.kLogARun_FromActivityEdit) {
        	((TextView)this.findViewById(R.id.navigation_header_title)).setText(this.getResources().getString(R.string.Activity));
        }
        else {
        	((TextView)this.findViewById(R.id.navigation_header_title)).setText(this.getResources().getString(R.string.Run_details));
        }
        
        // The delete button exists only when an existing activity is being edited.
        if(this.trigger==Constants.LogARunTrigger.kLogARun_FromActivityEdit) {
        	((FrameLayout)this.findViewById(R.id.framelayout_delete_activity)).setVisibility(View.VISIBLE);
        }
        else {
        	((FrameLayout)this.findViewById(R.id.framelayout_delete_activity)).setVisibility(View.GONE);
        }
        
        // A missing run ends the screen here, after the header is set up and before initRunAndDay
        // and selectTab, which both dereference run.
        if(this.run==null) {
        	this.finish();
        	return;
        }
        this.initRunAndDay();
        this.selectTab(TAB_INFO);
        
        // The OK listener is empty; pressing the button just dismisses the alert.
        if (shouldShowBadGPSReceptionAlert) {
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
	        builder.setMessage(R.string.During_your_runx_weve_detected_moments_of_low_quality_GPS_signal_xoften_duex_but_not_limited_tox_clo);
	    	builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	    
	    		public void onClick(DialogInterface dialog, int which) {
	    			
	    		}
	    	});
	    	AlertDialog dialog = builder.create();
	    	dialog.show();
        }	

	
	// Created here but registered only in the online branch of onActivityDelete; on the first
	// kNotification_RunDeleted it unregisters itself, asks for a reload, dismisses the progress
	// dialog and closes the screen.
	this.deleteRunDidFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregister the receiver
			LocalBroadcastManager.getInstance(ActivityLogARun.this).unregisterReceiver(ActivityLogARun.this.deleteRunDidFinishReceiver);
			
			// Send out notification that the activity should be reloaded
	        Intent intentActivityShouldReload = new Intent("kNotification_ActivityShouldReload");
	        LocalBroadcastManager.getInstance((MAApplication)getApplicationContext()).sendBroadcast(intentActivityShouldReload);
	        
	        if(progressDialog!=null) {
	        	if(progressDialog.isShowing()) {
	        		progressDialog.dismiss();
	        	}
	        }
	        
			ActivityLogARun.this.discardAndClose();
			
		}
	};
	
	// Records a screen-open event with GtmUtils on every creation, whatever the trigger.
	GtmUtils.pushOpenScreenEvent(this, "Log a run");
	
}

	/**
	 * Shown while an online delete is pending; the delete receiver dismisses it when the deletion
	 * notification arrives.
	 */
	ProgressDialog progressDialog;
	public BroadcastReceiver deleteRunDidFinishReceiver;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Request code 0 is used by both openAddGearActivity and openEditMyGearActivity, so either
		// screen comes back through this branch; a cancelled result leaves gearArray unchanged.
		if(resultCode==Activity.RESULT_OK) {
			switch(requestCode) {
			case 0:
					// The returned "gears_back" list replaces gearArray; the gear fragment is
					// updated only if it has already been created.
					this.gearArray = (ArrayList<MAGear>)intent.getSerializableExtra("gears_back");
					if(this.fragmentLogRunGear!=null) {
						this.fragmentLogRunGear.setMyGearsList(gearArray);
					}
				break;
			default:
				break;
			}
		}
	}
	
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	public void onNavLeft(View v){ 
		// With unsaved changes a dialog offers Discard, which closes and broadcasts a wear update,
		// or Save, which runs postRunProcess and may leave the screen open if that method rejects
		// the input; without changes it closes directly with no broadcast.
		if(this.runChanged || this.gearsSelectionChanged) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.This_run_will_not_be_saved_to_your_logbook_));
            builder.setTitle(getResources().getString(R.string.Are_you_surex));
            builder.setPositiveButton(getResources().getString(R.string.Discard),
					new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                        	discardAndClose();
                        	Intent intentWear = new Intent("kNotification_UpdateWear");
                            LocalBroadcastManager.getInstance(ActivityLogARun.this).sendBroadcast(intentWear);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.Save),
					new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                	postRunProcess();
                }
            });
            Dialog alert = builder.create();
            alert.show();
		}
		else {
			discardAndClose();
		}
	}
	
    @Override
    public void onBackPressed() {
    	// Back goes through the same confirmation path as the left navigation button.
    	this.onNavLeft(null);
    }
	

    public MARun getRun() {
		return run;
	}
    
    public Constants.LogARunTrigger getTrigger() {
		return this.trigger;
	}
    
    private void initRunAndDay() {
		// init the day and the run
    	if(this.trigger!=Constants.LogARunTrigger.kLogARun_FromActivityEdit) {
    		MADay day = this.sharedWorker.currentDayForRun;
    		if(day!=null) {
    			if(this.run.date==null) {
    				this.run.date = day.date;
    			}
    		}
    		else {
    			this.run.date = new Date();
    		}
    	}
    	
    }
    
    private void selectTab(int tabIdx) {
    	// Re-selecting the current tab does nothing, so its fragment is not replaced again.
    	if(this.selectedTab!=tabIdx) {
    		this.selectedTab = tabIdx;
    		
    		((TextView)this.findViewById(R.id.tab_info)).setSelected(false);
            ((TextView)this.findViewById(R.id.tab_gear)).setSelected(false);
            ((TextView)this.findViewById(R.id.tab_route)).setSelected(false);
            
            ((FrameLayout)this.findViewById(R.id.indicator_tab_info)).setVisibility(View.INVISIBLE);
            ((FrameLayout)this.findViewById(R.id.indicator_tab_gear)).setVisibility(View.INVISIBLE);
            ((FrameLayout)this.findViewById(R.id.indicator_tab_route)).setVisibility(View.INVISIBLE);
            
            // All three highlights and indicators are cleared first, so exactly one tab ends up
            // highlighted.
            if(tabIdx==TAB_INFO) {
            	((TextView)this.findViewById(R.id.tab_info)).setSelected(true);
            	((FrameLayout)this.findViewById(R.id.indicator_tab_info)).setVisibility(View.VISIBLE);
            	
            	this.attachInfoPage();
            }
            else if(tabIdx==TAB_GEAR) {
            	((TextView)this.findViewById(R.id.tab_gear)).setSelected(true);
            	((FrameLayout)this.findViewById(R.id.indicator_tab_gear)).setVisibility(View.VISIBLE);
            	
            	this.attachGearPage();
            }
            else {
            	((TextView)this.findViewById(R.id.tab_route)).setSelected(true);
            	((FrameLayout)this.findViewById(R.id.indicator_tab_route)).setVisibility(View.VISIBLE);
            	
            	this.attachRoutePage();
            }
    	}
    }
    
    private void attachInfoPage() {
    	// The fragment and the LogRunTempModel values are created only on the first visit, so
    	// switching tabs and back keeps the edits held in the model.
    	if(this.fragmentLogRunInfo==null) {
    		this.fragmentLogRunInfo = new FragmentLogRunInfo();
    		
    		this.initLogRunTempModel();
    	}
    	
    	FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
    	// replace removes whatever fragment the container holds; commit schedules the change
    	// rather than applying it immediately.
    	transaction.replace(R.id.content_container, this.fragmentLogRunInfo);
    	transaction.commit();
    }
    

    private void initLogRunTempModel() {
    	// Selected and original values all start from the run; timeInSeconds is cast to int before
    	// it is stored.
    	LogRunTempModel.sharedInstance().setSelectedDate(this.run.date);
    	LogRunTempModel.sharedInstance().setSelectedTimeInSecond((int)this.run.timeInSeconds);
    	LogRunTempModel.sharedInstance().setOriginalTimeInSecond((int)this.run.timeInSeconds);
    	LogRunTempModel.sharedInstance().setSelectedDistanceInMeters(this.run.distanceInMeters);
		LogRunTempModel.sharedInstance().setOriginalDistanceInMeters(this.run.distanceInMeters);
		LogRunTempModel.sharedInstance().setSelectedPaceInSecondPerKm(this.run.paceInSecondsPerKm);
		LogRunTempModel.sharedInstance().setOriginalPaceInSecondPerKm(this.run.paceInSecondsPerKm);
    }

    private void attachGearPage() {
    	if(this.fragmentLogRunGear==null) {
    		this.fragmentLogRunGear = new FragmentLogRunGear();
    		// The list is given once at creation; the loader pushes a newer list only while the
    		// gear tab is the selected one.
    		this.fragmentLogRunGear.setMyGearsList(this.gearArray);
    	}
    	
    	FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_container, this.fragmentLogRunGear);
    	transaction.commit();
    }
    
    private void attachRoutePage() {
    	if(this.fragmentLogRunRoute==null) {
    		this.fragmentLogRunRoute = new FragmentLogRunRoute();
    		// The route fragment gets the same run object, not a copy made here.
    		this.fragmentLogRunRoute.run = this.run;
    	}
    	
    	FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_container, this.fragmentLogRunRoute);
    	transaction.commit();
    }
    
    // [User interactions]
    public void onTabInfo(View v) {
    	this.selectTab(TAB_INFO);
    }
    
    public void onTabGear(View v) {
    	this.selectTab(TAB_GEAR);
    }
    
    public void onTabRoute(View v) {
    	this.selectTab(TAB_ROUTE);
    }
    
    public void logLargeString(String tag, String str) {
        // Splits the text into 2000-character pieces recursively; for example, 4500 characters log
        // as 2000, 2000 and then 500.
        if(str.length()>2000) {
            Log.i(tag, str.substring(0, 2000));
            logLargeString(tag, str.substring(2000));
        } else {
            Log.i(tag, str);
        }
    }
    
    private void loadGearList() {
    	// With no gear link the method returns early, so gearListLoaded stays false and the gear
    	// screens keep refusing to open.
    	if(sharedWorker.account.gearLink==null) {
    		return;
    	}
    	
    	String finalUrlString = null;
        // The request URL is the account's gearLink appended to myRootUrl, or to a fixed default
        // host when myRootUrl is null.
        if(sharedWorker.myRootUrl==null) {
			finalUrlString = "https://api.myasics.com"+sharedWorker.account.gearLink;
		}
		else {
			finalUrlString = sharedWorker.myRootUrl+sharedWorker.account.gearLink;
		}
        
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(finalUrlString);
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Authorization", String.format("Bearer %s", sharedWorker.account.authToken));
        httpGet.setHeader("Accept-Language", this.sharedWorker.acceptLanguage);

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            StatusLine httpStatus = httpResponse.getStatusLine();
            // A non-200 reply logs an analytics event with the status code and body, then returns
            // without setting gearListLoaded.
            if (httpStatus.getStatusCode() != 200) {
            	HashMap<String, String> paramsCGRGF = new HashMap<String, String>();
                paramsCGRGF.put("StatusCode", "" + httpStatus.getStatusCode());
                String str = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
                if (str != null) paramsCGRGF.put("Response", str);
                FlurryAgent.logEvent("[Error]getPromotedProductDidFailWithStatusCode", paramsCGRGF);
                
                return;
            }

            // Pick apart the HTTP response
            JSONTokener tokener = new JSONTokener(new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8"));
            
            if (tokener != null) {
                // nextValue is cast to JSONObject, so a root that is an array or another value
                // throws and ends in the catch below.
                JSONObject rootJSONObject = (JSONObject)tokener.nextValue();
                
                this.logLargeString("getGearList", "JSONObject = " + rootJSONObject.toString());
                
                
                this.gearArray = new ArrayList<MAGear>();
                
                // getJSONArray throws when "gear" is missing, which aborts the whole load and
                // leaves gearListLoaded false.
                JSONArray jsonGearArray = rootJSONObject.getJSONArray("gear");
                
            	for(int gi=0; gi<jsonGearArray.length(); gi++) {
            		JSONObject jsonGearItem = jsonGearArray.getJSONObject(gi);
            		
            		if(jsonGearItem!=null) {
            			// name and link are required for every item, since getString throws when
            			// they are absent; product is optional through optJSONObject.
            			String gearName = jsonGearItem.getString("name");
                        String gearLink = jsonGearItem.getString("link");
                        
                        MAGear gear = new MAGear();
                        gear.name = gearName;
                        gear.link = gearLink;
                        gear.selected = false;
                            
                        JSONObject gearProductDic = jsonGearItem.optJSONObject("product");
                        if(gearProductDic!=null) {
                        	// Once a product is present, its gender, link, name, id and all four
                        	// image_urls sizes are required; one missing field aborts the entire
                        	// list.
                        	String productGender = gearProductDic.getString("gender");
                        	String productLink = gearProductDic.getString("link");
                        	String productName = gearProductDic.getString("name");
                        	String imageIdString = gearProductDic.getString("id");
                        	
                        	MAProduct product = new MAProduct();
                            product.name = productName;
                            product.link = productLink;
                            product.gender = productGender;
                            product.id = imageIdString;

                            JSONObject imageUrlsDic = gearProductDic.getJSONObject("image_urls");
                            String iconUrlString = imageUrlsDic.getString("icon");
                            String smallUrlString = imageUrlsDic.getString("small");
                            String mediumUrlString = imageUrlsDic.getString("medium");
                            String largeUrlString = imageUrlsDic.getString("large");
                                
                            product.imageIconUrlString = iconUrlString;
                            product.imageSmallUrlString = smallUrlString;
                            product.imageLargeUrlString = largeUrlString;
                            product.imageMediumUrlString = mediumUrlString;
                                
                            gear.product = product;
                        }
                        
                        // A gear counts as selected when any link in the run's gearLinkList equals
                        // its link.
                        boolean selected = false;
                        if(this.run.gearLinkList!=null) {
                        	for(int lgi=0; lgi<this.run.gearLinkList.size(); lgi++) {
                        		if(this.run.gearLinkList.get(lgi).link.equals(gear.link)) {
                        			selected = true;
                        			break;
                        		}
                        	}
                        }
                        
                        // Matched gears go into both selection lists; the list is not cleared
                        // before the loop, so it adds to whatever it already holds.
                        if(selected) {
                        	this.selectedGearArray.add(gear);
                        	this.initialSelectedGears.add(gear);
                        }
                        
                            this.gearArray.add(gear);
            		}
            	}
            	
            	
            	// Set before the UI post, so the gear screens can open even if the gear tab is not
            	// showing.
            	this.gearListLoaded = true;
            	
            	// The handler was created on the main thread, so this runnable touches the
            	// fragment on the UI thread; it does so only when the gear tab is selected.
            	this.handler.post(new Runnable() {
                    public void run() {
                        if(selectedTab==ActivityLogARun.TAB_GEAR) {
                        	if(fragmentLogRunGear!=null) {
                        		fragmentLogRunGear.setMyGearsList(gearArray);
                        	}
                        }
                    }
                });
            	
                Log.v("GEAR TOTALLY", ""+this.gearArray.size());
            }
        } catch (Exception e) {
            // Network, JSON and cast failures all end here; finally shuts the connection manager
            // down on every path, the early non-200 return included.
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
    
    public void openAddGearActivity() {
    	// Refuses while the background load has not finished; otherwise it passes gearArray as the
    	// "gears" extra with request code 0, which onActivityResult handles.
    	if(this.gearListLoaded==false) {
    		UIUtils.showAlertWithOkButton(this, "Still loading gear information. Please try again a few seconds later.", null, null);
    		return;
    	}
    	else {
    		Intent intentAddGear = new Intent(this, ActivityAddGear.class);
        	intentAddGear.putExtra("gears", this.gearArray);
        	this.startActivityForResult(intentAddGear, 0);
        	this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    	}
    }
    
    public void openEditMyGearActivity() {
    	// Same loading guard and request code as openAddGearActivity; only the target screen
    	// differs.
    	if(this.gearListLoaded==false) {
    		UIUtils.showAlertWithOkButton(this, "Still loading gear information. Please try again a few seconds later.", null, null);
    		return;
    	}
    	else {
    		Intent intentEditMyGear = new Intent(this, ActivityEditMyGear.class);
    		intentEditMyGear.putExtra("gears", this.gearArray);
    		this.startActivityForResult(intentEditMyGear, 0);
    		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    	}
    }
    
    
    
	public void postRunProcess() {
		// Checking the fields.
		boolean isInputFilled = true;
		
		// The model values are copied into the run before validation, so the run object changes
		// even when the save is then rejected.
		this.run.distanceInMeters = LogRunTempModel.sharedInstance().getSelectedDistanceInMeters();
		this.run.timeInSeconds = LogRunTempModel.sharedInstance().getSelectedTimeInSecond();
		this.run.paceInSecondsPerKm = LogRunTempModel.sharedInstance().getSelectedPaceInSecondPerKm(); 
		this.run.date = LogRunTempModel.sharedInstance().getSelectedDate();
		
		// Any of distance, time or pace equal to zero blocks saving; for example, 5000 m with 0 s
		// shows the incomplete-log alert and returns.
		if(this.run.distanceInMeters==0) {
			isInputFilled = false;
		}
		
		if(this.run.timeInSeconds==0) {
			isInputFilled = false;
		}
		if(this.run.paceInSecondsPerKm==0) {
			isInputFilled = false;
		}
		
		if (isInputFilled == false) {
			UIUtils.showAlertWithOkButton(this, getResources().getString(R.string.Please_fill_in_both_Distance_and_Time_in_order_to_save_a_run_),
					getResources().getString(R.string.Incomplete_log), null);
			return;
		}
		
		// Both gear lists are rebuilt from selectedGearArray: gears with a link go to gearLinkList
		// and those without go to gearAttributeList.
		this.run.gearLinkList.clear();
		this.run.gearAttributeList.clear();
		
		// the current selection is used as it is; initialSelectedGears is ignored here.
		for(int i=0; i<this.selectedGearArray.size(); i++) {
			MAGear gear = this.selectedGearArray.get(i);
			
			if(gear.link!=null) {
				this.run.gearLinkList.add(gear);
			}
			else {
				this.run.gearAttributeList.add(gear);
			}
		}
		
		// An edited run is cached as it is, and a new run is added to the local list and cached,
		// before any network post, so either is kept even when not logged in.
		if(this.trigger==Constants.LogARunTrigger.kLogARun_FromActivityEdit) {
			this.sharedWorker.writeRunLogCache();
		}
		if(this.trigger!=Constants.LogARunTrigger.kLogARun_FromActivityEdit) {
			// ------------------------------
			// CREATE THE RUN
			// ------------------------------
			MADay currentDayForRun = this.sharedWorker.currentDayForRun;
			if(currentDayForRun!=null) {
				// The planned day's link, menu code and distance are copied only when a current
				// day exists; otherwise those fields keep their existing values.
				this.run.plannedRunLink = currentDayForRun.link;
				this.run.plannedRunMenuCode = currentDayForRun.menuCode;
				this.run.plannedRunDistanceInMetres = currentDayForRun.distanceInMeters;
			}

			// A new run is appended to the local list and both caches are written before any
			// network call.
			this.sharedWorker.runArrayLocal.add(this.run);
			this.sharedWorker.writeRunLogCache();
			this.sharedWorker.writeGearCache(); 
		}
		
		
		
        
		if(!this.shownAfterRealRun) {
			FlurryAgent.logEvent("Number of manual runs logged via the app");
			// The flag on sharedWorker limits this event to the first saved run while the flag
			// stays false.
			if(this.sharedWorker.flurryUserSavedRunOnce==false) {
    			this.sharedWorker.flurryUserSavedRunOnce = true;
    			FlurryAgent.logEvent("Number of users who saved manual runs at lest 1 time");
    		}
		}
		
		// Logged only for runs with at least one selected gear, and again only while the shared
		// flag is false.
		if(this.selectedGearArray.size()>0) {
			if(this.sharedWorker.flurryUserSavedRunWithGearOnce==false) {
				this.sharedWorker.flurryUserSavedRunWithGearOnce = true;
				FlurryAgent.logEvent("Number of users who saved at least 1 run with gear attached");
			}
		}
		
		
		
		// Post this run if we have paired with a MyASICS account.
		if(this.sharedWorker.account.authToken!=null && this.sharedWorker.loginState==SharedWorker.LoginState.kLoginState_Done) {
			if(this.trigger==Constants.LogARunTrigger.kLogARun_FromActivityEdit) {
				// an online run is edited instead of posted again
				if(this.run.syncState==MARun.SyncState.kSyncState_Online) {
					boolean didSendEditRunRequest = false;
					
					if(this.sharedWorker.runArrayOnline!=null) {
						// indexOf matches by equals and returns -1 when the run is absent, which
						// leaves didSendEditRunRequest false.
						int ridx = this.sharedWorker.runArrayOnline.indexOf(this.run);
						
						if(ridx>=0) {
							this.sharedWorker.runArrayOnline.set(ridx, this.run);
							this.sharedWorker.editRun(this.run);
							didSendEditRunRequest = true;
						}
					}
					
					// If the run is not in the online list, it is looked up in the local list and
					// posted instead; if it is in neither, no request is sent.
					if(didSendEditRunRequest==false) {
						if(this.sharedWorker.runArrayLocal!=null) {
							int ridx = this.sharedWorker.runArrayLocal.indexOf(this.run);
							if(ridx>=0) {
								this.sharedWorker.runArrayLocal.set(ridx, this.run);
								this.sharedWorker.postRun(this.run);
							}
						}
					}
				}
				else {
					// An edited run that is not online is posted as a new upload.
					this.sharedWorker.postRun(this.run);
				}
				this.discardAndClose();
			}
			else {
				this.sharedWorker.postRun(this.run);
				
				// close the current window
				this.discardAndClose();
			}
		}
		else {
			// not paired with a MyASICS account. close the current window
			this.discardAndClose();
		}
		
	}
	
	private void discardAndClose() {
    	// Only the FromRun trigger returns RESULT_OK to its caller; the other triggers just
    	// finish.
    	if(this.trigger==Constants.LogARunTrigger.kLogARun_FromRun) {
    		this.setResult(Activity.RESULT_OK);
    		this.finish();
    	}
    	else {
    		this.finish();
    	}
		// Called after finish so that the closing slide animation applies to this transition.
		this.overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
    }
	public void onActivityDelete(View v) {
		
		// Asks for confirmation first; nothing is deleted until OK is pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        builder.setMessage(R.string.Are_you_sure_you_want_to_delete_this_logx_This_action_cannot_be_undone_);
    	builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
    
    		public void onClick(DialogInterface dialog, int which) {
    			
    			// Deleting an online run needs a login; without one the dialog simply closes and
    			// the screen stays open.
    			if(ActivityLogARun.this.run.syncState==MARun.SyncState.kSyncState_Online) {
    				// DELETE Activity
    				if(ActivityLogARun.this.sharedWorker.account.authToken==null || ActivityLogARun.this.sharedWorker.loginState!=SharedWorker.LoginState.kLoginState_Done) {
    					return;
    				}
    				
    				// The receiver is registered before deleteRun so a quick notification is not
    				// missed.
    				LocalBroadcastManager.getInstance(ActivityLogARun.this).registerReceiver(ActivityLogARun.this.deleteRunDidFinishReceiver, new IntentFilter("kNotification_RunDeleted"));
    				
    				ActivityLogARun.this.sharedWorker.deleteRun(ActivityLogARun.this.run);
    				
    				String progMsg = ActivityLogARun.this.getResources().getString(R.string.Loading___);
    				

    				// The progress dialog is determinate and cancelable; the receiver dismisses it
    				// when the notification arrives.
    				ActivityLogARun.this.progressDialog= ProgressDialog.show(ActivityLogARun.this, null, progMsg, false, true);
    			}
    			else {
    				
    				// A local run is removed only if it is found in the list; the reload broadcast
    				// and closing happen either way.
    				int index = ActivityLogARun.this.sharedWorker.runArrayLocal.indexOf(ActivityLogARun.this.run);
    				
    				if (index >= 0) {
    					ActivityLogARun.this.sharedWorker.runArrayLocal.remove(index);
    					ActivityLogARun.this.sharedWorker.writeRunLogCache();
    				}
    				// Send out notification that the activity should be reloaded
				    Intent intent = new Intent("kNotification_ActivityShouldReload");
				    LocalBroadcastManager.getInstance((MAApplication)getApplicationContext()).sendBroadcast(intent);
				    
				    ActivityLogARun.this.discardAndClose();
    			}
    		}
    	});
    	
    	// A null listener means CANCEL only dismisses the dialog.
    	builder.setNegativeButton(R.string.CANCEL, null);
    	
    	AlertDialog dialog = builder.create();
    	dialog.show();
	}
	
}
