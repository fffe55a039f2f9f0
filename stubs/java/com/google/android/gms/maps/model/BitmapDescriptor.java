// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptor, for running on the Robolectric host.
package com.google.android.gms.maps.model;

/** A marker image, kept as the drawable resource it was made from. */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Test helper (not in the real SDK): the drawable resource id this descriptor was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
