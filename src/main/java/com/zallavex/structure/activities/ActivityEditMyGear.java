/*
 * Lets the user take gear items off a list passed in through the intent, then deletes them on the
 * server when the user leaves the screen. Tapping a row's delete button moves that gear from
 * gearArray into removedGearsArray and refreshes the list. On back or left navigation, a worker
 * thread sends one DELETE per removed gear and collects the failures in failedGearsArray. It then
 * posts to the UI thread, which adds those failures back into gearArray and returns the list as
 * the "gears_back" result. If nothing was removed, the screen closes without setting a result.
 */
package com.zallavex.structure.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.LoadingSpinnerManager;
import com.zallavex.structure.model.MAGear;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.network.HttpDelete;
import com.zallavex.structure.utility.GtmUtils;
import com.dalrolio.android.webimageview.WebImageView;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActivityEditMyGear extends FragmentActivity 
{	
	// Properties
	private SharedWorker sharedWorker;
	/**
	 * Created along with the activity, so its posts run on the main thread; uploadGearInformation
	 * uses it to get back from the worker thread before closing the spinner or finishing.
	 */
	private Handler handler = new Handler();
	private GearSearchAdapter adapter;
	private ArrayList<MAGear> gearArray = new ArrayList<MAGear>();
	/**
	 * Gears tapped for deletion, in tap order; filled on the UI thread and read by the worker
	 * thread only after processSyncGears starts it.
	 */
	private ArrayList<MAGear> removedGearsArray = new ArrayList<MAGear>();
	/**
	 * Gears whose DELETE did not count as done; written by the worker thread, then read in the
	 * posted runnable once the whole loop has ended.
	 */
	private ArrayList<MAGear> failedGearsArray = new ArrayList<MAGear>();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView adds content, or Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		getActionBar().hide();
		
		setContentView(R.layout.activity_edit_my_gear);

		if(sharedWorker == null)
		{
			if(sharedWorker == null)
			{
				sharedWorker = ((MAApplication)getApplicationContext()).sharedWorker;
			}
		}
		
		// Attaching before gearArray is replaced below still works, because the adapter reads the
		// gearArray field on every call instead of keeping its own reference.
		attachAdapter();
		
	    // Without this extra the list simply stays empty.
	    if(getIntent().getSerializableExtra("gears") != null)
	    {
	        gearArray = (ArrayList<MAGear>)getIntent().getSerializableExtra("gears");
	    }

		GtmUtils.pushOpenScreenEvent(this, "Select Gear");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	public void onNavLeft(View view) 
	{
		// Only pending removals need the network; otherwise the screen closes with no result set,
		// so the caller gets the default cancelled result and no "gears_back" list.
		if (removedGearsArray.size() > 0) 
		{
			processSyncGears();		
		} 
		else 
		{
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		onNavLeft(null);
	}

	/**
	 * The spinner is shown on the UI thread before the worker starts, because Android forbids
	 * network calls on the main thread; the worker later closes the spinner through handler.
	 */
	private void processSyncGears() {
		
		LoadingSpinnerManager.sharedInstance().showSpinner(ActivityEditMyGear.this);
				
    	Thread thread = new Thread(new Runnable()
        {
    		
        	@Override
        	public void run() 
        	{
        		uploadGearInformation();
        	}        	
        });
        thread.start();        
	}
	
	private void uploadGearInformation() 
	{
		// This blocks until every delete has been attempted. Gears whose delete failed are put
		// back into the returned list.
		syncRemovedGears();
		
		handler.post(new Runnable() 
		{

			@Override
			public void run() 
			{
				LoadingSpinnerManager.sharedInstance().closeSpinner();
				
				// With 5 gears shown, 2 removed and 1 of those failing, the list sent back holds 4
				// gears.
				gearArray.addAll(failedGearsArray);
				// The launching intent is reused as the result intent.
				getIntent().putExtra("gears_back", gearArray);
				setResult(Activity.RESULT_OK, getIntent());
				finish();
							
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});

	}
	
	private void syncRemovedGears() {
		// Each gear is tried once, one after another on the calling thread; a failure does not
		// stop the loop.
		for (int i = 0; i < removedGearsArray.size(); i++) {
			MAGear gear = removedGearsArray.get(i);
			
			String finalUrlString;
			// A null root falls back to the fixed public host, and no separator is added between
			// the root and gear.link.
			if (sharedWorker.myRootUrl == null)
				finalUrlString = "https://api.myasics.com" + gear.link;
			else
				finalUrlString = sharedWorker.myRootUrl + gear.link;
			
			Log.v("Sync Gear", finalUrlString);
			
			boolean deleted = false;
			try {
				// A new client is made for each gear, and its connection manager is shut down in
				// the finally below whether or not execute succeeds.
				HttpClient client = new DefaultHttpClient();
				HttpDelete post = new HttpDelete(finalUrlString);
				HttpResponse response = null;
				post.setHeader("Accept", "application/json");

				String strBearerAuth = String.format("Bearer %s", sharedWorker.account.authToken);
				post.setHeader("Authorization", strBearerAuth);
				post.setHeader("Accept-Language", sharedWorker.acceptLanguage);
				post.setHeader("Content-Type", "application/json");

				// JSONObject.quote adds the quotes and escapes, so a gear named Road "X" gives
				// {"gear":{"name":"Road \"X\""}}; with a product, ,"product_link":"..." goes after
				// the name and before the closing braces.
				String param = "{\"gear\":{\"name\":" + JSONObject.quote(gear.name);
				if (gear.product != null) {
					param += ",\"product_link\":" + JSONObject.quote(gear.product.link);
				}
				param += "}}";
				Log.v("Parameter", param);

				StringEntity se = new StringEntity(param, HTTP.UTF_8);
				se.setContentType("application/json");

				post.setEntity(se);

				try {
					response = client.execute(post);

					final StatusLine stat = response.getStatusLine();
					// Gear the server no longer has (404) counts as deleted, as for runs.
					deleted = (stat.getStatusCode() >= 200 && stat.getStatusCode() < 300) || stat.getStatusCode() == 404;

					// Both branches read the whole body and only log it; the status code alone has
					// already set deleted.
					if (stat.getStatusCode() == 200) {
						//Process 200 here
						String strData = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
						Log.v("Response String", strData);
					} else {
						//Process other codes as needed
						String strData = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");						
						if(strData != null) {
							Log.v("Response String", strData + " - Status code - " + stat.getStatusCode());
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}

			} catch (Exception ex) {
				// A failure while building the request lands here and leaves deleted false, so the
				// gear is counted as failed.
				ex.printStackTrace();
			}
			if (!deleted) {
				failedGearsArray.add(gear);
			}
		}

		
	}
	
	private void attachAdapter()
	{	
		ListView listView = (ListView) ActivityEditMyGear.this.findViewById(R.id.listview);
		adapter = new GearSearchAdapter();
		listView.setAdapter(adapter);
	}

	public class GearSearchAdapter extends BaseAdapter {
		private static final int GS_CELL_HEADER = 0;
		private static final int GS_CELL_GEAR = 1;

		/**
		 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
		 */
		private class ItemHolder {
			private ImageView deleteButton;
			private TextView headerCaption;
			private WebImageView webImageViewGearPhoto;
			private TextView textViewGearName;

			private void init(View view) {
				deleteButton = (ImageView) view.findViewById(R.id.button_delete);
				webImageViewGearPhoto = (WebImageView) view.findViewById(R.id.imageview_gear_photo);
				textViewGearName = (TextView) view.findViewById(R.id.textview_gear_name);
			}

			private void configure(String caption, final MAGear gear) {

				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						// The gear leaves the visible list at once but is deleted on the server
						// only when the user leaves the screen; remove(Object) drops the first
						// entry equal to gear.
						removedGearsArray.add(gear);
						gearArray.remove(gear);
						adapter.notifyDataSetChanged();
					}
				});

				if (gear != null) {
					// The placeholder shows while a remote icon loads; with no icon URL or no
					// product, it is shown directly instead.
					webImageViewGearPhoto.setLoadingDrawable(getResources().getDrawable(R.drawable.gear_default_pic));
					if (gear.product != null) {
						if(gear.product.imageIconUrlString != null){
							webImageViewGearPhoto.setImageUrl(gear.product.imageIconUrlString);
							webImageViewGearPhoto.setLoadingDrawable(getResources().getDrawable(R.drawable.gear_default_pic));
						}else{
							webImageViewGearPhoto.setImageDrawable(getResources().getDrawable(R.drawable.gear_default_pic));
						}
					} else {
						webImageViewGearPhoto.setImageDrawable(getResources().getDrawable(R.drawable.gear_default_pic));

					}

					textViewGearName.setText(gear.name);
				}
			}
		}

		@Override
		public int getCount() {
			return gearArray.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ItemHolder holder;		

			if (v == null) {	
				int resId = R.layout.cell_edit_my_gear;

				v = LayoutInflater.from(ActivityEditMyGear.this)
						.inflate(resId, null);
				holder = new ItemHolder();
				holder.init(v);
				v.setTag(holder);
			} else {
				holder = (ItemHolder) v.getTag();
			}

			String caption = "";
			MAGear gear = null;
			// gear stays null only when the list is empty; configure then still wires the delete
			// button but leaves the photo and name untouched.
			if (gearArray.size() > 0) {
				gear = gearArray.get(position);
			}

			holder.configure(caption, gear);

			return v;
		}		
	}
	
	/**
	 * Splits str into 2000-character pieces by recursion and logs them in order; a 4500-character
	 * string logs 2000, then 2000, then 500 characters.
	 */
	public void logLargeString(String tag, String str) 
	{
	    if(str.length() > 2000) 
	    {
	        Log.i(tag, str.substring(0, 2000));
	        logLargeString(tag, str.substring(2000));
	    } else 
	    {
	        Log.i(tag, str);
	    }
	}
}
