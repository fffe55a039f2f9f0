// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptorFactory, for running on the Robolectric host.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
