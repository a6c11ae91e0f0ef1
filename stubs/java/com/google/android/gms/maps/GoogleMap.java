/*
 * Stand-in for Google Play services' GoogleMap (not served): the map of a MapView, which keeps
 * what is drawn on it (lines, markers, circles) and where its camera is, without drawing tiles.
 * As on the real map, camera changes are reported on the main looper after the move, and an
 * animated move lands when its time is up, unless a later move cancels it first.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    static final float MIN_ZOOM = 0f;
    static final float MAX_ZOOM = 21f;
    private static final int DEFAULT_ANIMATION_MS = 300;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean loaded;
    private Runnable animation;
    private CancelableCallback animationCallback;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the flag here; the real map needs a location permission, throws
     * SecurityException without it, and shows the user's location.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    /**
     * There is no main-thread check here; the real GoogleMap throws IllegalStateException when
     * called off the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition target = resolve(update);
        cancelAnimation();
        setCamera(target);
        final OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) {
            final CameraPosition moved = camera;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChange(moved);
                }
            });
        }
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, DEFAULT_ANIMATION_MS, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        final CameraPosition target = resolve(update);
        cancelAnimation();
        // The camera stays where it is until the delay ends and then jumps to the target; the real
        // map moves it gradually, so the camera read mid-animation differs.
        animation = new Runnable() {
            @Override
            public void run() {
                animation = null;
                animationCallback = null;
                setCamera(target);
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        animationCallback = callback;
        // A duration of zero or less is taken as zero here; the real animateCamera throws
        // IllegalArgumentException unless the duration is positive.
        handler.postDelayed(animation, Math.max(0, durationMs));
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Takes every line, marker and circle off the map; the camera stays. */
    public void clear() {
        polylines.clear();
        markers.clear();
        circles.clear();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The callback runs once the map view has been laid out, or soon if it already has been. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded) {
            reportLoaded();
        }
    }

    CameraPosition getCamera() {
        return camera;
    }

    void setCamera(CameraPosition target) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, target.zoom));
        camera = zoom == target.zoom ? target : new CameraPosition(target.target, zoom);
    }

    /** Called by the MapView when it gets a size. */
    void onLaidOut() {
        if (!loaded) {
            loaded = true;
            reportLoaded();
        }
    }

    /** Called by the MapView when it is destroyed: nothing pending is delivered any more. */
    void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        animation = null;
        animationCallback = null;
    }

    private void reportLoaded() {
        final OnMapLoadedCallback callback = mapLoadedCallback;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    private CameraPosition resolve(CameraUpdate update) {
        return update.apply(camera, view.getWidth(), view.getHeight(), density());
    }

    private void cancelAnimation() {
        if (animation != null) {
            handler.removeCallbacks(animation);
            CancelableCallback callback = animationCallback;
            animation = null;
            animationCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    @Override
    public String toString() {
        return "GoogleMap{camera=" + camera + ", polylines=" + polylines + ", markers=" + markers + ", circles="
                + circles + ", myLocation=" + myLocationEnabled + ", " + uiSettings + "}";
    }
}
