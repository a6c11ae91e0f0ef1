/*
 * Fetches the signed-in user's resource from the API in the background and copies the service
 * links from its JSON reply into the shared SharedWorker. params must hold the SharedWorker first
 * and an access-token string second; the token is sent as a Bearer Authorization header. The
 * request address is myRootUrl, or a fixed default root when that is null, joined with myUrl. On
 * success myUrl itself is replaced with the reply's user_link, so a later call requests that link.
 * On failure the task sets the getMyRoot network-error flag, clears myRootUrl, logs an analytics
 * event and returns false.
 */
package com.zallavex.structure.network;

import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.zallavex.structure.model.SharedWorker;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetMyAsyncTask extends AsyncTask<Object, Void, Boolean> {
	
	final String TAG = "GetMyAsyncTask";
		
	@Override
	protected Boolean doInBackground(Object... params) {
		
		boolean getMySuccess = false;
		
		SharedWorker sharedWorker = (SharedWorker)params[0];
		String accessToken = (String)params[1];
		
		try {
			String myLink;
			
			if (sharedWorker.myRootUrl == null)
			{
				// myUrl is appended exactly as it is with no separator added, so a root plus /me
				// gives root/me.
				myLink = String.format("%s%s", "https://api.runplan.example", sharedWorker.myUrl);
			}
			else
			{
				myLink = String.format("%s%s", sharedWorker.myRootUrl, sharedWorker.myUrl);
			}
			
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(myLink);
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", String.format("Bearer %s", accessToken));
			request.setHeader("Accept-Language", sharedWorker.acceptLanguage);

			JSONTokener jsonTokener = null;
	        try {
		        HttpResponse responseData = client.execute(request);
		        StatusLine status = responseData.getStatusLine();
		        int statusCode = status.getStatusCode();
		        // Only a 200 status produces a tokener; any other status, or an exception during
		        // the call, leaves it null, and the else branch below then reports the failure.
		        if (statusCode == HttpStatus.SC_OK)
		        {
		        	jsonTokener = new JSONTokener(new String(EntityUtils.toByteArray(responseData.getEntity()),"UTF-8"));        	
		        }
		        else {
		        	
		        	// Flag network error
		    		sharedWorker.netWorkErrorFlag.put("getMyRoot", true);
		    		// Nullify myRootUrl
					sharedWorker.myRootUrl = null; 
		    		
		        	// log it
		        	Map<String, String> parameters = new HashMap<String, String>();
		            parameters.put("StatusCode", "" + statusCode);
		            parameters.put("Response", new String(EntityUtils.toByteArray(responseData.getEntity()),"UTF-8"));
		            // A non-200 reply also reaches the null-tokener branch below, so it records
		            // both this status-code event and the null-json event, and sets the flag
		            // twice.
		            FlurryAgent.logEvent("[Error]getMyRootDidFailWithStatusCode", parameters);

		        }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        } finally {
	        	// This runs after the body has already been read into a string, so shutting the
	        	// connections down here does not lose the reply.
	        	client.getConnectionManager().shutdown();
	        }
	        
	        if (jsonTokener != null)
	        {
	            // A reply that is not a JSON object throws ClassCastException, and a missing key
	            // throws JSONException; both go to the outer catch and return false, and any links
	            // already assigned keep their new values.
	            JSONObject rootObject = (JSONObject) jsonTokener.nextValue();
	            Log.i(TAG, "JSONObject = " + rootObject.toString());
	            
	            sharedWorker.myUrl = rootObject.getString("user_link");
	            sharedWorker.registrationUrl = rootObject.getString("registration_url");
	            sharedWorker.siteUrl = rootObject.getString("site_url");
	            sharedWorker.productsLink = rootObject.getString("products_link");
	            sharedWorker.l10nTextLink = rootObject.getString("l10n_text_link");
	            String oAuthUrl = rootObject.getString("oauth_access_token_endpoint_url");
	            String scheme = myLink.substring(0, myLink.indexOf(":"));
	            sharedWorker.OAuthAccessPoint = String.format("%s:%s", 
	            		scheme, 
	            		oAuthUrl);
	            sharedWorker.planPreviewLink = rootObject.getString("plan_preview_link");
	            sharedWorker.coursesLink = rootObject.getString("courses_link");
	            sharedWorker.resetLink = rootObject.getString("password_reset_link");
	            getMySuccess = true;
	        }
	        else {
	        	
	        	// Flag network error
	    		sharedWorker.netWorkErrorFlag.put("getMyRoot", true);
	    		// Nullify myRootUrl
				sharedWorker.myRootUrl = null; 
	    		
	        	// log it
	        	Map<String, String> parameters = new HashMap<String, String>();
	            parameters.put("error", "Response json is null");
	            FlurryAgent.logEvent("[Error]getMyRootDidFailWithError", parameters);
	            
	            getMySuccess = false;
	        }
	        
		} catch (Exception e1) {
			// This outer catch covers errors while parsing the reply; unlike the failure branches,
			// it sets no error flag and leaves myRootUrl as it is.
			e1.printStackTrace();
			getMySuccess = false;
		}
		
		return getMySuccess;
	}
}
