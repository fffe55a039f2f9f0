// Stand-in for the Google Maps SDK interface com.google.android.gms.maps.OnMapReadyCallback, for running on the Robolectric host.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
