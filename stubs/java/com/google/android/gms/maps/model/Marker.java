// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Marker, for running on the Robolectric host.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map. It lives in its map's marker list; at most one marker of a map shows its
 * info window at a time.
 */
public final class Marker {
    private final List<Marker> mapMarkers;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private Object tag;
    private float zIndex;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which passes the map's marker list this marker belongs to. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** Shows this marker's info window and closes the one another marker of the map had open. */
    public void showInfoWindow() {
        for (Marker marker : mapMarkers) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = mapMarkers.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        mapMarkers.remove(this);
    }

    /** Test helper (not in the real SDK): the icon the marker was added with. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
