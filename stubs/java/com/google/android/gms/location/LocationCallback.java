// Stand-in for the Play services location class com.google.android.gms.location.LocationCallback, for running on the Robolectric host.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
