/*
 * Stand-in for Google Play services' MapView (not served): a plain view that holds its GoogleMap
 * (what is drawn on it and the camera) and draws only a plain background. The camera is kept
 * across onSaveInstanceState / onCreate as the real view does.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String STATE_KEY = "com.google.android.gms.maps.MapView";

    private final GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xe5, 0xe3, 0xdf));
        map = new GoogleMap(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_KEY);
        if (state != null) {
            map.setCamera(new CameraPosition(
                    new LatLng(state.getDouble("latitude"), state.getDouble("longitude")),
                    state.getFloat("zoom")));
        }
    }

    /** No tiles or location updates to start: nothing to do. */
    public void onResume() {
    }

    /** No tiles or location updates to stop: nothing to do. */
    public void onPause() {
    }

    public void onDestroy() {
        map.onDestroy();
    }

    /** No tile cache to free: nothing to do. */
    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCamera();
        Bundle state = new Bundle();
        state.putDouble("latitude", camera.target.latitude);
        state.putDouble("longitude", camera.target.longitude);
        state.putFloat("zoom", camera.zoom);
        outState.putBundle(STATE_KEY, state);
    }

    public GoogleMap getMap() {
        // Always gives the map here; the real getMap can give null, for instance when Play
        // services are not available.
        return map;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0) {
            // The real map reports loaded once its tiles are drawn; here a nonzero size is enough.
            map.onLaidOut();
        }
    }
}
