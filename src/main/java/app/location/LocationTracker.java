/*
 * Keeps the current device position in AppContext and broadcasts a range-changed intent after a
 * move of about 25 miles. The constructor seeds a position from the last known fix or, failing
 * that, asks for one single update; every fix, passed in directly or from the shared
 * locationListener, goes through handleLocation. Continuous updates start only through
 * restartLocationUpdates, which the listener calls when a provider changes state. Each location
 * request first checks ACCESS_FINE_LOCATION and does nothing without it.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.base.AppUtils;

import com.melleza.core.AppContext;

public class LocationTracker {

    private Context appContext;
    private LocationManager locationManager;

    /**
     * Provider of the current continuous subscription; null until one starts, and single updates
     * leave it unchanged.
     */
    private String activeProvider;

    public LocationTracker(Context context) {
        appContext = context;
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        Location location = getLastKnownLocation();

        if (location != null) {
            handleLocation(location);
        } else {
            requestSingleLocation();
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            handleLocation(location);
        }

        public void onProviderDisabled(String provider) {
            restartLocationUpdates();
        }

        public void onProviderEnabled(String provider) {
            restartLocationUpdates();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            restartLocationUpdates();
        }
    };

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Always asks for the low-power interval; returns true only when a new subscription was made.
     */
    public boolean restartLocationUpdates() {
        return requestLocationUpdates(false);
    }

    public Location getLastKnownLocation() {

        Location result = null;

        Criteria criteria = new Criteria();
        // Empty criteria with enabledOnly true return the best enabled provider, or null when none
        // is enabled.
        String provider = locationManager.getBestProvider(criteria, true);

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (provider != null && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                result = locationManager.getLastKnownLocation(provider);
        }

        return result;
    }

    /**
     * Tries GPS, then network, skipping whichever is already active, and returns true only if it
     * subscribed anew. Because the skip falls through, a call while GPS is active and network is
     * on switches to network. Low power asks for updates at most every 300000 ms (5 minutes) and
     * 1000 m; high power uses 5000 ms and 5 m.
     */
    private boolean requestLocationUpdates(boolean highPowerMode) {

        boolean result = false;

        int minTime = 300000;
        int minMeters = 1000;

        if (highPowerMode) {
            minTime = 5000;
            minMeters = 5;
        }

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !LocationManager.GPS_PROVIDER.equals(activeProvider)) {
                // Drops the old subscription first so the listener is never registered on two
                // providers.
                locationManager.removeUpdates(locationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minMeters, locationListener);
                activeProvider = LocationManager.GPS_PROVIDER;
                result = true;

            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !LocationManager.NETWORK_PROVIDER.equals(activeProvider)) {
                locationManager.removeUpdates(locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minMeters, locationListener);
                activeProvider = LocationManager.NETWORK_PROVIDER;
                result = true;
            }
        }

        return result;
    }

    private void requestSingleLocation() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Network is tried before GPS here, unlike the continuous path; a null looper delivers
            // the callback on the calling thread's looper.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
        }
    }

    /**
     * A null location is ignored. The first fix only seeds AppContext.lastLocation, giving a
     * distance of 0. Later fixes convert meters to miles and round: 40000 m is 24.85 mi, rounded
     * to 25, so it broadcasts and becomes the new reference; 39000 m is 24.23 mi, rounded to 24,
     * so the reference stays and distance keeps being measured from it.
     */
    private void handleLocation(Location location) {
        if (location != null) {

            AppContext.currentLatitude = String.valueOf(location.getLatitude());
            AppContext.currentLongitude = String.valueOf(location.getLongitude());

            AppUtils.logLongMessage("Latitude: " + location.getLatitude());
            AppUtils.logLongMessage("Longitude: " + location.getLongitude());

            if (AppContext.lastLocation == null)
                AppContext.lastLocation = location;

            if (AppContext.lastLocation != null) {

                double distance = AppContext.lastLocation.distanceTo(location) * 0.000621371192; /* Meters to Miles */
                long roundedDistance = Math.round(distance);

                if (roundedDistance >= 25) {

                    // Addressed to this app: an implicit broadcast no longer reaches a manifest receiver.
                    Intent rangeChangedIntent = new Intent("com.melleza.range.CHANGED").setPackage(appContext.getPackageName());

                    rangeChangedIntent.putExtra("Latitude", String.valueOf(location.getLatitude()));
                    rangeChangedIntent.putExtra("Longitude", String.valueOf(location.getLongitude()));
                    rangeChangedIntent.putExtra("Provider", location.getProvider());

                    appContext.sendBroadcast(rangeChangedIntent);

                    AppContext.lastLocation = location;
                }
            }
        }

    }
}
