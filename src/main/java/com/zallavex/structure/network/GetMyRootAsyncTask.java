/*
 * Fetches the API root document in the background and stores the service links it lists into the
 * shared SharedWorker. params must hold the SharedWorker first, and no token is sent. The address
 * is myRootUrl, or a fixed default root when that is null. It fills the same SharedWorker fields
 * from the same JSON keys as GetMyAsyncTask, including myUrl from user_link, which GetMyAsyncTask
 * appends to the root when it builds its request. Failures are logged to analytics and return
 * false, but unlike GetMyAsyncTask they neither set the network-error flag nor clear myRootUrl.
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

public class GetMyRootAsyncTask extends AsyncTask<Object, Void, Boolean> {
	
	final String TAG = "GetMyRootAsyncTask";
		
	@Override
	protected Boolean doInBackground(Object... params) {
		
		boolean getMyRootSuccess = false;
		
		SharedWorker sharedWorker = (SharedWorker)params[0];
		
		try {
			String myRootLink;
			if (sharedWorker.myRootUrl == null)
			{
				myRootLink = "https://api.runplan.example";
			}
			else
			{
				myRootLink = sharedWorker.myRootUrl;
			}
			
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(myRootLink);
			request.setHeader("Accept", "application/json");
			request.setHeader("Accept-Language", sharedWorker.acceptLanguage);

			JSONTokener jsonTokener = null;
	        try {
		        HttpResponse responseData = client.execute(request);
		        StatusLine status = responseData.getStatusLine();
		        int statusCode = status.getStatusCode();
		        // Only status 200 produces a tokener; other statuses or a thrown exception leave
		        // it null, so the branch below also logs a null-json event.
		        if (statusCode == HttpStatus.SC_OK)
		        {
		        	jsonTokener = new JSONTokener(new String(EntityUtils.toByteArray(responseData.getEntity()),"UTF-8"));        	
		        }
		        else {
		        	
		        	// log it
		        	Map<String, String> parameters = new HashMap<String, String>();
		            parameters.put("StatusCode", "" + statusCode);
		            parameters.put("Response", new String(EntityUtils.toByteArray(responseData.getEntity()),"UTF-8"));
		            FlurryAgent.logEvent("[Error]getMyRootDidFailWithStatusCode", parameters);

		        }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        } finally {
	        	// The body has already been read into a string by this point, so the connections
	        	// are shut down only after the reply is consumed.
	        	client.getConnectionManager().shutdown();
	        }
	        
	        if (jsonTokener != null)
	        {
	            // A reply that is not an object, or one with a missing key, throws into the outer
	            // catch; links assigned before that point keep their new values.
	            JSONObject rootObject = (JSONObject) jsonTokener.nextValue();
	            Log.i(TAG, "JSONObject = " + rootObject.toString());
	            
	            sharedWorker.myUrl = rootObject.getString("user_link");
	            sharedWorker.registrationUrl = rootObject.getString("registration_url");
	            sharedWorker.siteUrl = rootObject.getString("site_url");
	            sharedWorker.productsLink = rootObject.getString("products_link");
	            sharedWorker.l10nTextLink = rootObject.getString("l10n_text_link");
	            String oAuthUrl = rootObject.getString("oauth_access_token_endpoint_url");
	            // The scheme of the root address, for example https, is placed before the OAuth
	            // endpoint value with a colon between them.
	            String scheme = myRootLink.substring(0, myRootLink.indexOf(":"));
	            sharedWorker.OAuthAccessPoint = String.format("%s:%s", 
	            		scheme, 
	            		oAuthUrl);
	            sharedWorker.planPreviewLink = rootObject.getString("plan_preview_link");
	            sharedWorker.coursesLink = rootObject.getString("courses_link");
	            sharedWorker.resetLink = rootObject.getString("password_reset_link");
	            getMyRootSuccess = true;
	        }
	        else {
	        	// log it
	        	Map<String, String> parameters = new HashMap<String, String>();
	            parameters.put("error", "Response json is null");
	            FlurryAgent.logEvent("[Error]getMyRootDidFailWithError", parameters);
	            
	            getMyRootSuccess = false;
	        }
	        
		} catch (Exception e) {
			e.printStackTrace();
			getMyRootSuccess = false;
		}
		
		return getMyRootSuccess;
	}

}
