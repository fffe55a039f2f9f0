// Stand-in for the Google Maps SDK class com.google.android.gms.maps.Projection, for running on the Robolectric host.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/** A snapshot of the map's projection at the time GoogleMap.getProjection was called. */
public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
