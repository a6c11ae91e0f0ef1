/*
 * Shows one run's recorded route on an embedded Google Map as a single polyline, then fits the
 * camera to it. onCreateView creates the MapView and sets up the map when one is available. It
 * also registers a local broadcast receiver and shows a loading dialog. The route is drawn from
 * whichever comes second: the map-loaded callback, if the run already has locations, or the
 * broadcast, which fetches a run from DeliveryBox and copies its locations when its routeMapLink
 * matches. Zooming dismisses the dialog, and the host's lifecycle calls are forwarded to the
 * MapView.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.model.MALocation;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.DeliveryBox;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class FragmentLogRunRoute extends Fragment {
	// the fragment initialization parameters
	private static final String TAG = "FragmentLogRunRoute",
								ARG_PARAM1 = "param1";

	/**
	 * The polyline width is scaled from these two numbers once the map view is laid out, so a
	 * 1440-pixel-wide view gets a 30-pixel line.
	 */
	private static final int	BASE_SCREEN_WIDTH = 1440,
								BASE_POLYLINE_WIDTH = 30;

	/**
	 * Public and assigned from outside; the receiver, the map-loaded callback and
	 * zoomToFillPolyline all read run.locationList.
	 */
	public MARun run;
	private SharedWorker sharedWorker;

	private MapView mapView;
	private Polyline runningPathPolyline;
	/**
	 * Holds the base width until the first layout pass replaces it with the scaled value.
	 */
	private int polylineWidth = BASE_POLYLINE_WIDTH;

	private View fragmentView;
	private Context context;

	private BroadcastReceiver runRouteUpdateReceiver;
	/**
	 * Stays false until the map fires its loaded callback; until then the receiver only stores the
	 * locations, and onMapLoaded draws them later.
	 */
	private boolean mapLoaded;
	ProgressDialog progressDialog;

	/**
	 * Puts param1 into the arguments bundle under ARG_PARAM1 before returning the fragment.
	 */
	public static FragmentLogRunRoute newInstance(String param1) {
		FragmentLogRunRoute fragment = new FragmentLogRunRoute();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}
	
	// Required empty public constructor 
	public FragmentLogRunRoute() {}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment 
		View view = inflater.inflate(R.layout.fragment_log_run_route, container, false);
		
		this.fragmentView = view;
		this.context = getActivity();
		
		if (sharedWorker == null) {
			sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
		} 
		
		mapView = (MapView) view.findViewById(R.id.route_map);
		mapLoaded = false;
		mapView.onCreate(savedInstanceState);
		
		// When getMap returns null, no callbacks are attached, so mapLoaded stays false and the
		// receiver never draws.
		if (mapView.getMap() != null) { setUpMap(); }

		runRouteUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// The broadcast carries only a key, and the run itself is looked up in
				// DeliveryBox.
				String runKey = intent.getStringExtra("run");
				MARun aRun = (MARun) DeliveryBox.getInstance().get(runKey);
				
				// Matching on routeMapLink makes broadcasts for other runs leave this run
				// untouched.
				if (aRun != null && aRun.routeMapLink != null 
						&& aRun.routeMapLink.equals(run.routeMapLink)) {
					// The list is copied even before the map loads, so onMapLoaded can find and
					// draw it later.
					run.locationList = aRun.locationList;
					if (mapLoaded && run.locationList != null) {
						ArrayList<MALocation> locationList = run.locationList;
						// Passing true makes drawRoute zoom right away, because the map is known
						// to be loaded at this point.
						drawRoute(locationList, true);
					}
				}
			}
		};
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runRouteUpdateReceiver, 
				new IntentFilter("kNotification_RunRouteLoaded"));

		String progMsg = getResources().getString(R.string.Loading___);
		// The dialog has no title, is not indeterminate and can be cancelled; only
		// zoomToFillPolyline dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), null, progMsg, false, true);

		return view;
	}

	/**
	 * MapView must receive the host's lifecycle calls, so onPause, onResume, onSaveInstanceState,
	 * onLowMemory and onDestroy each pass them on when the view exists.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Takes the context and shared worker at attach time, in case onCreateView has not run
		// yet; a ClassCastException from the application cast is rethrown with the activity's
		// description.
		try {
			this.context = activity;
			
			if (sharedWorker == null) {
				sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
			} 
			
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement RunFragmentInteractionListener");
		}
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach(); 
	} 
	
	@Override
	public void onLowMemory() {
	   super.onLowMemory();
	   if (mapView != null) {
		   mapView.onLowMemory();
	   }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try { // keep from crashing
			// unregisterReceiver throws IllegalArgumentException when the receiver was never
			// registered.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(runRouteUpdateReceiver);
		} catch (IllegalArgumentException e) {}
		
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	private void setUpMap() {
		MapsInitializer.initialize(getActivity());
		// For showing a move to my loction button

		final GoogleMap map = mapView.getMap();

		map.getUiSettings().setZoomControlsEnabled(false);
		map.setMyLocationEnabled(false);
		map.getUiSettings().setCompassEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		// On its first camera change the listener replaces itself with an empty one, so later
		// camera changes run no code.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override public void onCameraChange(CameraPosition pos) {
				map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override public void onCameraChange(CameraPosition cameraPosition) {
				}});
			}
		});
		
		// Draw the route once the map is loaded, or wait for the route to arrive if it isn't there yet
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override public void onMapLoaded() {
				// Set before drawing, so a broadcast that arrives after this point draws straight
				// away.
				mapLoaded = true;
				if (run != null) {
					if (run.locationList != null && run.locationList.size() > 0) {
						ArrayList<MALocation> locationList = run.locationList;
						// Drawn without zooming, because the next line zooms explicitly.
						drawRoute(locationList, false);
						zoomToFillPolyline();
					} else {
						// The receiver registered in onCreateView draws the route when it arrives.
					}
				}
			}
		});
		
		// Scale the polyline width to the map view width against a 1440 pixel baseline, with a minimum of 20 pixels
		ViewTreeObserver viewTreeObserver = mapView.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) { 
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override public void onGlobalLayout() {
					// Removing itself makes the width computation run only once, after the first
					// layout.
					mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					int screenWidth = mapView.getWidth();
					// Integer arithmetic: a 1080-pixel view gives 1080*30/1440 = 22, while a
					// 720-pixel view gives 15, which the next line raises to 20.
					polylineWidth = screenWidth * BASE_POLYLINE_WIDTH / BASE_SCREEN_WIDTH;
					if (polylineWidth < 20) { polylineWidth = 20; }
				}
			});
		}
	}
	
	/* Draws the run route onto the map as a single polyline.
	 * 
	 * doesZoomImmediately -- true to zoom the map as soon as the polyline is refreshed,
	 * 						  false to wait for a call to zoomToFillPolyline()
	 */
	private void drawRoute(ArrayList<MALocation> locationList, boolean doesZoomImmediately) {
		

		// Nothing is drawn until index 1, so a list with a single location adds no polyline; each
		// call starts a new polyline from the first two points.
		for (int i = 0; i < locationList.size(); i++) {
			if (i > 0) {
				if (i == 1) {
					Location srcLoc = locationList.get(i-1).location,
								destLoc = locationList.get(i).location;
					
					LatLng src = new LatLng(srcLoc.getLatitude(), srcLoc.getLongitude()),
							dest = new LatLng(destLoc.getLatitude(), destLoc.getLongitude());
					
					// The width is read at draw time, so it is the scaled value only if layout has
					// already happened.
					runningPathPolyline = mapView.getMap().addPolyline(new PolylineOptions()
						.add(new LatLng(src.latitude, src.longitude), new LatLng (dest.latitude, dest.longitude))
						.width(polylineWidth).color(Color.parseColor("#FF12295C")).geodesic(true));
				} else {
					Location destLoc = locationList.get(i).location;
					LatLng dest = new LatLng(destLoc.getLatitude(), destLoc.getLongitude());


					// Each later point is appended by reading the point list, adding one point and
					// writing the list back with setPoints.
					List<LatLng> points = runningPathPolyline.getPoints();
		            points.add(dest);
		            runningPathPolyline.setPoints(points);
				}
			}
		}
		
		// zooming needs to be called after the route is drawn in order to be able to know where to zoom
		if (doesZoomImmediately) { zoomToFillPolyline(); }
		
	}
	
	private void zoomToFillPolyline() {

		// The dialog is dismissed before the empty-list check, so it closes even when there is
		// nothing to fit.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (run.locationList != null && run.locationList.size() > 0) {
			// this is the main way to get things to be centered on the map at its maximum zoom
			LatLngBounds mapBounds = null;
			
			// The bounds start as a zero-size box at the first point and grow with each point; for
			// example, (1,2) then (3,0) gives a southwest corner of (1,0) and a northeast corner
			// of (3,2).
			for (MALocation maLocation : run.locationList) {
				Location location = maLocation.location;
				
				LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				
				if (mapBounds == null) {
					mapBounds = new LatLngBounds(newLatLng, newLatLng);
				} else {
					mapBounds = mapBounds.including(newLatLng);
				}
			}

			// 50 pixels of padding
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounds, 50);
			// moveCamera jumps to the bounds without animating.
			mapView.getMap().moveCamera(cu);
			
		} 
	}
	
	/**
	 * Removes the polyline most recently created by drawRoute, if there is one.
	 */
	private void clearPolyline() {
		if (runningPathPolyline != null) { runningPathPolyline.remove(); }
	}
}
