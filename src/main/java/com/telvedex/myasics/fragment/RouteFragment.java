/*
 * Draws a run's route on a Google map inside the run detail screen, using the run profile, GPS
 * markers and view type taken from the parent RunDetailActivity. Locally recorded markers are
 * drawn straight away. Without markers, a non-empty route map link starts the GetRoute task, which
 * fetches a waypoint string in the background and draws it in onPostExecute. Otherwise the map is
 * hidden and a no-data message is shown. setUpMap must run before either drawing path, because it
 * is what assigns mMap, and the lifecycle overrides forward each call to the MapView.
 */
package com.telvedex.myasics.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.RunDetailActivity;
import com.telvedex.myasics.domain.GPSMarker;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.utils.WebServiceHttpResponseException;
import com.telvedex.myasics.utils.WebServiceUtil;
import com.telvedex.myasics.view.StyleableTextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the route map in {@link com.telvedex.myasics.activity.phone.RunDetailActivity run detail view}.
 *
 * @see com.telvedex.myasics.activity.phone.RunDetailActivity
 */
public class RouteFragment extends BaseFragment {
    /**
     * Serves as the analytics tag and as the log tag inside GetRoute.
     */
    private static final String LOG_TAG = RouteFragment.class.getSimpleName();
    /**
     * Filled from the parent activity in onCreateView; its route map link decides whether the
     * route is fetched from the server.
     */
    public RunProfile mRunProfile;
    private MapView mMapView;
    /**
     * Null until setUpMap runs, so both drawing paths call setUpMap first.
     */
    private GoogleMap mMap;
    /**
     * Only read by showEmptyView, to choose which message to show.
     */
    private RunDetailActivity.RunViewType mRunViewType;
    private RelativeLayout mMapLayout;
    private StyleableTextView mMapNoDataText;
    /**
     * Reassigned in onCreateView to the activity's own list, so this empty list is only seen
     * before the view is created.
     */
    private ArrayList<GPSMarker> mMarkers = new ArrayList<GPSMarker>();

    /**
     * Takes no arguments; the run data is read from the parent activity when the view is created,
     * not from a Bundle.
     */
    public static RouteFragment newInstance() {
        RouteFragment fragment = new RouteFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsTag = LOG_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_route_info, container, false);
        mMapView = (MapView) rootView.findViewById(R.id.route_map);
        mMapLayout = (RelativeLayout) rootView.findViewById(R.id.route_map_layout);
        mMapNoDataText = (StyleableTextView) rootView.findViewById(R.id.route_map_no_data);
        // The MapView must get onCreate, with the same saved state later written by
        // onSaveInstanceState, before setUpMap reads its map.
        mMapView.onCreate(savedInstanceState);
        // The cast requires the host activity to be a RunDetailActivity.
        mRunProfile = ((RunDetailActivity) mParentActivity).mRunProfile;
        mMarkers = ((RunDetailActivity) mParentActivity).mMarkers;
        mRunViewType = ((RunDetailActivity) mParentActivity).mRunViewType;

        // Local markers take priority over the server route, so the link is only used when no
        // markers exist.
        if (mMarkers.size() > 0) {
            setUpMap();
            List<LatLng> polyMarks = setMarkers();
            // Centres on the first point at zoom 14, animating over 5000 ms with no callback.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(polyMarks.get(0), 14.0F),
                    5000, null);
            // Draws one straight segment per adjacent pair, so n markers give n - 1 segments; a
            // single marker draws none and only centres the camera. A (0,0) marker records a
            // pause: the line breaks there.
            for (int i = 0; i < polyMarks.size() - 1; i++) {
                LatLng src = polyMarks.get(i);
                LatLng dest = polyMarks.get(i + 1);
                // Both segments that touch a (0,0) marker are dropped; for example, A, B, (0,0), C
                // draws only A to B.
                if (src.latitude == 0.0 && src.longitude == 0.0 || dest.latitude == 0.0 && dest.longitude == 0.0) {
                    continue;
                }
                // Each segment is added as its own 2-pixel black geodesic polyline.
                mMap.addPolyline(new PolylineOptions().add(
                        new LatLng(src.latitude, src.longitude), new LatLng(dest.latitude, dest.longitude))
                        .width(2.0F).color(Color.BLACK).geodesic(true));
            }
        } else {
            // An empty link string is treated the same as no link.
            if (mRunProfile != null && mRunProfile.getRouteMapLink() != null
                    && !"".equals(mRunProfile.getRouteMapLink())) {
                setUpMap();
                // The map is set up before the fetch so that onPostExecute can draw on mMap.
                new GetRoute().execute(mRunProfile.getRouteMapLink());
            } else {
                showEmptyView();
            }
        }
        return rootView;
    }

    /**
     * Build the values required by the {@link #mMap} instance variable for displaying the map.
     */
    private void setUpMap() {
        // Enables zoom controls and the compass, and turns on the my-location layer while hiding
        // its button.
        mMap = mMapView.getMap();
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    /**
     * Adds nothing to the map; it converts each marker, in order, to a LatLng, so the list has the
     * same size as mMarkers.
     */
    private List<LatLng> setMarkers() {
        List<LatLng> poly = new ArrayList<LatLng>();
        for (int i = 0; i < mMarkers.size(); i++) {
            GPSMarker marker = mMarkers.get(i);
            LatLng p = new LatLng(marker.getLatitude(), marker.getLongitude());
            poly.add(p);
        }
        return poly;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each of these five overrides forwards its lifecycle call to the MapView, which needs
        // them to manage its map.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Hide the map and show the user friendly no data text instead.
     */
    private void showEmptyView() {
        // Hides the whole map layout rather than just the map.
        mMapLayout.setVisibility(View.GONE);
        mMapNoDataText.setVisibility(View.VISIBLE);
        // Future runs get their own message; all other view types share the generic one.
        if (mRunViewType.equals(RunDetailActivity.RunViewType.FUTURE)) {
            mMapNoDataText.setText(R.string.route_map_no_map_future);
        } else {
            mMapNoDataText.setText(R.string.route_map_no_map);
        }
    }


    /**
     * {@link android.os.AsyncTask AsyncTask} for retrieving route data from url in
     * {@link #onCreateView onCreateView()} so as to be non-thread-blocking
     *
     * @see #doInBackground call to the web service method in {@link com.telvedex.myasics.utils.WebServiceUtil}
     */
    private class GetRoute extends AsyncTask<String, Void, String> {
        /**
         * Created and shown in onPreExecute on the UI thread and dismissed in onPostExecute, so it
         * blocks input while the fetch runs.
         */
        private ProgressDialog progressDialog;

        /**
         * Takes the URL passed to execute() and makes the http call for GPS route info
         *
         * @param url in first array position for the http call
         * @return JSON string response from the web service
         */
        @Override
        protected String doInBackground(String... url) {

            // Populate this variable if data required is returned
            String json_str = null;

            // Reads the same preferences file that holds the stored access token.
            final SharedPreferences mPrefs = getActivity().getApplicationContext()
                    .getSharedPreferences("com.telvedex.myasics", Activity.MODE_PRIVATE);

            // Add the parameters for the headers map
            String language = Utility.getUserLocale(getSherlockActivity()).toString();

            ApplicoLogger.d(RouteFragment.LOG_TAG, "language = " + language);
            final String access_token = mPrefs.getString("PREFS_ACCESS_TOKEN", "");

            // Create Headers Map
            Map<String, String> headers = new HashMap<String, String>();
            // These four headers send JSON, accept JSON, authorise with the stored bearer token
            // and pass the user's locale.
            headers.put("Content-Type", Utility.CONTENT_TYPE.JSON.toString());
            headers.put("Accept", Utility.CONTENT_TYPE.JSON.toString());
            headers.put("Authorization", "Bearer " + access_token);
            headers.put("Accept-Language", language);

            try {
                // The route link is appended to the fixed base URL, and the whole response stream
                // is read into one string.
                json_str = WebServiceUtil.convertStreamToString(WebServiceUtil.getRSWebServiceCall(
                        "https://api.runapp.example/" + url[0], null, headers, 0L));
            } catch (IOException | WebServiceHttpResponseException e) {
                // A network or HTTP failure returns null, which onPostExecute turns into the empty
                // view.
                return json_str;
            }

            return json_str;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.route_map_loading));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {

            // The dialog is dismissed before parsing, so it closes whether drawing succeeds or
            // fails.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result != null) {
                try {
                    JSONObject routeResponse = new JSONObject(result);
                    // Waypoints are pairs separated by semicolons, each written as "lat,lng"; for
                    // example, "1.5,2.5;3.5,4.5" gives two points and one segment.
                    String[] stringMarkers = routeResponse.getString("waypoints").split(";");
                    List<LatLng> poly = new ArrayList<LatLng>();

                    for (int i = 0; i < stringMarkers.length; i++) {
                        String[] latLongString = stringMarkers[i].split(",");
                        LatLng p = new LatLng(Double.valueOf(latLongString[0]), Double.valueOf(latLongString[1]));
                        poly.add(p);
                    }

                    // Uses the same zoom and animation time as the local-marker path.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(poly.get(0),
                            14.0F), 5000, null);
                    for (int i = 0; i < poly.size() - 1; i++) {
                        LatLng src = poly.get(i);
                        LatLng dest = poly.get(i + 1);
                        // Unlike the local path, every adjacent pair is drawn here, with no skip
                        // for (0,0) points.
                        mMap.addPolyline(new PolylineOptions().add(
                                new LatLng(src.latitude, src.longitude), new LatLng(dest.latitude, dest.longitude))
                                .width(2.0F).color(Color.BLACK).geodesic(true));
                    }
                } catch (JSONException e) {
                    // Bad JSON or a missing "waypoints" key leads to the no-data message instead
                    // of a map.
                    showEmptyView();

                }
            } else {
                showEmptyView();
            }
        }
    }

}
