// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: the map keeps a camera (target and zoom), the region
// it shows and its markers. Bounds moves show those bounds widened by the padding against the
// view's size; target moves show a span of 360 degrees of longitude (180 of latitude) at zoom 0
// that halves at each zoom level. Camera-change listeners and animation callbacks are called later
// on the main thread, never from inside moveCamera or animateCamera. tap stands for a touch on a
// marker.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        android.view.View getInfoWindow(Marker marker);

        android.view.View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Fragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private LatLngBounds mVisibleBounds = spanAround(mCamera);
    private OnCameraChangeListener mCameraListener;
    private OnMarkerClickListener mMarkerListener;

    GoogleMap(Fragment fragment) {
        mFragment = fragment;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Nothing is drawn, the position dot included. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(mVisibleBounds));
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(mMarkers, options);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
        postCameraChange();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerListener = listener;
    }

    /** The markers on the map. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /** A touch on one of the map's markers: the marker-click listener gets it, as on a device. */
    public boolean tap(Marker marker) {
        return mMarkerListener != null && mMarkerListener.onMarkerClick(marker);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            View view = mFragment.getView();
            boolean sized = update.width > 0 && update.height > 0;
            int width = sized ? update.width : view == null ? 0 : view.getWidth();
            int height = sized ? update.height : view == null ? 0 : view.getHeight();
            mVisibleBounds = padded(update.bounds, update.padding, width, height);
            double lngSpan = mVisibleBounds.northeast.longitude - mVisibleBounds.southwest.longitude;
            float zoom = lngSpan > 0 ? (float) Math.min(MAX_ZOOM, Math.log(360 / lngSpan) / Math.log(2)) : MAX_ZOOM;
            mCamera = new CameraPosition(update.bounds.getCenter(), zoom);
        } else {
            mCamera = new CameraPosition(update.target, update.zoom);
            mVisibleBounds = spanAround(mCamera);
        }
        postCameraChange();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    private void postCameraChange() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraListener != null) {
                    mCameraListener.onCameraChange(mCamera);
                }
            }
        });
    }

    /**
     * The bounds grown so that they fill a view of this size less the padding on each side; a view
     * not laid out yet shows the bounds alone.
     */
    private static LatLngBounds padded(LatLngBounds bounds, int padding, int width, int height) {
        if (width <= 0 || height <= 0) {
            return bounds;
        }
        double lngGrow = (bounds.northeast.longitude - bounds.southwest.longitude) * padding / Math.max(1, width - 2 * padding);
        double latGrow = (bounds.northeast.latitude - bounds.southwest.latitude) * padding / Math.max(1, height - 2 * padding);
        return new LatLngBounds(
                new LatLng(bounds.southwest.latitude - latGrow, bounds.southwest.longitude - lngGrow),
                new LatLng(bounds.northeast.latitude + latGrow, bounds.northeast.longitude + lngGrow));
    }

    private static LatLngBounds spanAround(CameraPosition camera) {
        double scale = Math.pow(2, camera.zoom);
        double halfLat = 90 / scale;
        double halfLng = 180 / scale;
        return new LatLngBounds(
                new LatLng(Math.max(-90, camera.target.latitude - halfLat), camera.target.longitude - halfLng),
                new LatLng(Math.min(90, camera.target.latitude + halfLat), camera.target.longitude + halfLng));
    }
}
