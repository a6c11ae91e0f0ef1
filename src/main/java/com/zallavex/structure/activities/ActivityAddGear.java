/*
 * Checks a gear name, posts it from a background thread, and returns the enlarged gear list. The
 * click handler checks the name, shows the shared spinner, then runs postGear on a new thread. The
 * result is posted through the handler to the main thread, which closes the spinner and either
 * shows an error or finishes with the list. The gear list from the intent is the only state
 * carried between the two threads' steps.
 */
package com.zallavex.structure.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.LoadingSpinnerManager;
import com.zallavex.library.UIUtils;
import com.zallavex.structure.model.MAGear;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.GtmUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Adds a gear of the user's own by name. Opened by ActivityLogARun with the user's gear list
 * under the "gears" extra; the new gear is created in the user's gear list on the server (POST to
 * the account's gear link, answered with the gear, its link and product), added to the list, and
 * the list is returned under "gears_back" with RESULT_OK. Leaving without adding returns no result.
 */
public class ActivityAddGear extends FragmentActivity
{
	// Properties
	private SharedWorker sharedWorker;
	/**
	 * Created with the activity on the main thread, so the work posted to it runs there.
	 */
	private Handler handler = new Handler();
	/**
	 * Starts empty, so a launch without "gears" returns a list holding only the new gear.
	 */
	private ArrayList<MAGear> gearArray = new ArrayList<MAGear>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because window features can't be requested once content
		// is set.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		getActionBar().hide();

		setContentView(R.layout.activity_add_gear);

		// sharedWorker is always null at this point; it comes from the application object and
		// supplies the account and root URL that postGear reads.
		if(sharedWorker == null)
		{
			sharedWorker = ((MAApplication)getApplicationContext()).sharedWorker;
		}

		if(getIntent().getSerializableExtra("gears") != null)
		{
			// The extra must be an ArrayList of MAGear, or this cast throws.
			gearArray = (ArrayList<MAGear>)getIntent().getSerializableExtra("gears");
		}

		findViewById(R.id.add_gear_cancel_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		findViewById(R.id.add_gear_add_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addGear();
			}
		});

		GtmUtils.pushOpenScreenEvent(this, "Add Gear");
	}

	@Override
	public void onBackPressed()
	{
		// No result is set, so the caller receives RESULT_CANCELED.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void addGear()
	{
		final String gearName = ((EditText) findViewById(R.id.add_gear_name_edittext)).getText().toString().trim();
		// The name is trimmed first, so a name of spaces alone counts as empty.
		if (gearName.length() == 0)
		{
			UIUtils.showAlertWithOkButton(this, getResources().getString(R.string.add_gear_enter_name), null, null);
			return;
		}

		UIUtils.hideKeyboardInActivity(this, findViewById(R.id.add_gear_name_edittext));
		LoadingSpinnerManager.sharedInstance().showSpinner(ActivityAddGear.this);

		// Network calls can't run on the main thread, so the request runs here and the UI work
		// is posted back through the handler.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final MAGear gear = postGear(gearName);

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						LoadingSpinnerManager.sharedInstance().closeSpinner();

						// A failed request leaves the screen open with the typed name, so the user
						// can try again.
						if (gear == null)
						{
							UIUtils.showAlertWithOkButton(ActivityAddGear.this, getResources().getString(R.string.add_gear_failed), null, null);
							return;
						}

						gearArray.add(gear);

						// Reuses the launching intent as the result, as the gear editing screen
						// does.
						getIntent().putExtra("gears_back", gearArray);
						setResult(Activity.RESULT_OK, getIntent());
						finish();

						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Creates the gear on the server: POST {root}{account.gearLink} with the body
	 * {"gear":{"name":...}}. A 200 or 201 answer carries the new gear as {"gear":{"name","link"}},
	 * with the catalog's product of that name as the gear list has it; the gear is returned, or
	 * null when the request failed.
	 */
	private MAGear postGear(String gearName)
	{
		String finalUrlString;
		// Without a configured root the built-in host is used; either way the account's gear link
		// is appended.
		if (sharedWorker.myRootUrl == null)
			finalUrlString = "https://api.runplan.example" + sharedWorker.account.gearLink;
		else
			finalUrlString = sharedWorker.myRootUrl + sharedWorker.account.gearLink;

		Log.v("Add Gear", finalUrlString);

		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(finalUrlString);
			post.setHeader("Accept", "application/json");
			post.setHeader("Authorization", String.format("Bearer %s", sharedWorker.account.authToken));
			post.setHeader("Accept-Language", sharedWorker.acceptLanguage);
			post.setHeader("Content-Type", "application/json");

			// JSONObject.quote escapes the name, so quotes or backslashes in it keep the body
			// valid JSON; for example a"b becomes "a\"b".
			String param = "{\"gear\":{\"name\":" + JSONObject.quote(gearName) + "}}";
			StringEntity se = new StringEntity(param, HTTP.UTF_8);
			se.setContentType("application/json");
			post.setEntity(se);

			HttpResponse response = client.execute(post);
			StatusLine stat = response.getStatusLine();
			// The body is read before the status check so that a failure can log it.
			String strData = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");

			if (stat.getStatusCode() != 200 && stat.getStatusCode() != 201) {
				Log.v("Response String", strData + " - Status code - " + stat.getStatusCode());
				return null;
			}

			// A top-level value that is not an object fails the cast; that case and any missing
			// key both land in the catch and give null.
			JSONObject jsonGear = ((JSONObject) new JSONTokener(strData).nextValue()).getJSONObject("gear");

			MAGear gear = new MAGear();
			gear.name = jsonGear.getString("name");
			gear.link = jsonGear.getString("link");
			gear.product = SharedWorker.parseGear(jsonGear, false).product;
			gear.selected = false;
			return gear;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			// Runs on every path and releases the client's connections.
			client.getConnectionManager().shutdown();
		}
	}
}
