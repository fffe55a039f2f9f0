// Stand-in for the Google Maps SDK class com.google.android.gms.maps.GoogleMap, for running on the Robolectric host.
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A map kept in memory: its markers, camera and listeners; no tiles are drawn. The visible region
 * follows from the camera and the map view's size (the screen's while the view is not laid out)
 * in Web Mercator, where the world is 256 dp wide at zoom 0. Camera moves land at once and do not
 * call the camera-idle listener by themselves; tests call performCameraIdle.
 */
public final class GoogleMap {
    private static final double WORLD_DP_AT_ZOOM_0 = 256.0;
    private static final double MAX_LATITUDE = 85.0511287798;
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            cameraPosition = CameraPosition.fromLatLngZoom(update.bounds.getCenter(), zoomToFit(update.bounds, update.padding));
        } else {
            cameraPosition = CameraPosition.fromLatLngZoom(update.target != null ? update.target : cameraPosition.target,
                    update.zoom != null ? clampZoom(update.zoom) : cameraPosition.zoom);
        }
    }

    /** No animation: the camera lands at once, as with moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        double worldDp = WORLD_DP_AT_ZOOM_0 * Math.pow(2, cameraPosition.zoom);
        double halfLongitude = widthDp(0) / worldDp * 180.0;
        double halfMercator = heightDp(0) / worldDp * Math.PI;
        double centreY = mercatorY(cameraPosition.target.latitude);
        double north = latitudeOf(centreY + halfMercator);
        double south = latitudeOf(centreY - halfMercator);
        double west = cameraPosition.target.longitude - halfLongitude;
        double east = cameraPosition.target.longitude + halfLongitude;
        LatLng nearLeft = new LatLng(south, west);
        LatLng farRight = new LatLng(north, east);
        return new Projection(new VisibleRegion(nearLeft, new LatLng(south, east), new LatLng(north, west), farRight,
                new LatLngBounds(nearLeft, farRight)));
    }

    /** Returns false, leaving the style as it was, when the styling JSON does not parse. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            return true;
        }
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            Log.e("GoogleMap", "Map style parsing failed: " + e.getMessage());
            return false;
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** Test helper: the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Test helper: a tap on the marker. When no listener consumes it (returns true), the map does
     * what the real one does: opens the marker's info window and centres the camera on it.
     */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** Test helper: a tap on the marker's info window. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Test helper: the camera has stopped moving. */
    public void performCameraIdle() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    /**
     * Test helper: the view the info window adapter renders for the marker whose window is open
     * (getInfoWindow, else getInfoContents); null when no window is open, no adapter is set, or
     * the adapter leaves the default window.
     */
    public View getInfoWindowView() {
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown() && infoWindowAdapter != null) {
                View window = infoWindowAdapter.getInfoWindow(marker);
                return window != null ? window : infoWindowAdapter.getInfoContents(marker);
            }
        }
        return null;
    }

    private float zoomToFit(LatLngBounds bounds, int padding) {
        double longitudeSpan = (bounds.northeast.longitude - bounds.southwest.longitude + 360.0) % 360.0;
        double mercatorSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoom = Math.min(log2(widthDp(padding) * 360.0 / (WORLD_DP_AT_ZOOM_0 * longitudeSpan)),
                log2(heightDp(padding) * 2 * Math.PI / (WORLD_DP_AT_ZOOM_0 * mercatorSpan)));
        return clampZoom((float) zoom);
    }

    private double widthDp(int padding) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        return Math.max(1, width - 2 * padding) / metrics.density;
    }

    private double heightDp(int padding) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return Math.max(1, height - 2 * padding) / metrics.density;
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(mercatorY)));
    }
}
