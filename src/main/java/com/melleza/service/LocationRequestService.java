/*
 * Tracks the device position with the fused location provider and writes it to shared static
 * fields of AppContext. On create it reads the last known location and, if one exists, starts
 * precise updates; clients bound through LocationBinder can switch to periodic updates or ask for
 * a refresh. Every location, from a one-off read or from updates, goes through
 * handleLocationUpdate, which measures it against the anchor AppContext.lastLocation. Updates
 * arrive on the main looper at the single locationCallback, which onDestroy unregisters.
 */
package com.melleza.service;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.base.AppUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.melleza.core.AppContext;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

/**
 * Bound service that writes the latest coordinates into AppContext. It broadcasts
 * "com.melleza.range.CHANGED" after the device moves 25 miles or more from the last broadcast
 * point.
 */
public class LocationRequestService extends Service {

    /**
     * Set in the constructor and again in onCreate; onBind returns whichever instance is current.
     */
    private IBinder binder;
    /**
     * Set in fetchLastLocation during onCreate. refreshLocation and stopLocationUpdates use it
     * without a null check, so they need onCreate to have run first.
     */
    private FusedLocationProviderClient locationClient;

    /**
     * Every request uses this one callback. A new request with the same callback replaces the
     * earlier one, and one removal stops them all.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }

            // A result can batch several locations; each is handled in order, so the last one is
            // what ends up in AppContext.
            for (Location location : locationResult.getLocations()) {
                handleLocationUpdate(location);
            }
        }
    };

    public LocationRequestService() {
        binder = new LocationBinder();
    }

    public class LocationBinder extends Binder {
        public LocationRequestService getService() {
            return LocationRequestService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocationBinder();
        AppUtils.logLongMessage("Location Service Started");
        // Starts the chain that turns on precise updates once a last known location exists.
        fetchLastLocation();
    }

    @Override
    public void onDestroy() {
        // Skips the removal when no client was ever created.
        if (locationClient != null) {
            stopLocationUpdates();
        }
        super.onDestroy();
    }

    @SuppressLint("MissingPermission")
    private void fetchLastLocation() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationClient != null) {
                locationClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    // The last known location found here is not passed to
                                    // handleLocationUpdate; it only decides whether precise
                                    // updates start. With none, no updates are requested on this
                                    // path.
                                    requestPreciseUpdates();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
            }
        }
    }

    /**
     * Both branches use high accuracy; precise only shortens the interval from 300000 ms (5
     * minutes) to 5000 ms (5 seconds).
     */
    private boolean requestUpdates(boolean precise) {
        int priority;
        int interval;
        if (precise) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            interval = 5000;
        } else {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            interval = 300000;
        }

        return requestUpdates(priority, interval);
    }

    @SuppressLint("MissingPermission")
    private boolean requestUpdates(int priority, long interval) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(interval);
        locationRequest.setPriority(priority);
        // Without fine location permission the request is skipped and nothing is reported.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationClient != null) {
                locationClient.requestLocationUpdates(locationRequest,
                        locationCallback,
                        Looper.getMainLooper());
            }
        }

        // The result is false on every path, whether or not updates were requested.
        return false;
    }

    private void handleLocationUpdate(Location location) {
        if (location == null) {
            return;
        }

        // Latitude goes to currentLatitude and longitude to currentLongitude.
        // GeofenceJobIntentService parses them back with Double.valueOf.
        AppContext.currentLatitude = String.valueOf(location.getLatitude());
        AppContext.currentLongitude = String.valueOf(location.getLongitude());

        AppUtils.logLongMessage("Latitude: " + location.getLatitude());
        AppUtils.logLongMessage("Longitude: " + location.getLongitude());

        // The first location becomes the anchor, so its own distance is 0 and no broadcast
        // follows.
        if (AppContext.lastLocation == null) {
            AppContext.lastLocation = location;
        }

        if (AppContext.lastLocation != null) {
            // Distance in miles
            long distance = Math.round((AppContext.lastLocation.distanceTo(location)) * 0.000621371192);
            if (distance >= 25) {
                // Addressed to this app: an implicit broadcast no longer reaches a manifest receiver.
                Intent broadcastIntent = new Intent("com.melleza.range.CHANGED").setPackage(getPackageName());
                // Coordinates travel as strings under "Latitude" and "Longitude", the same form as
                // the AppContext fields.
                broadcastIntent.putExtra("Latitude", String.valueOf(location.getLatitude()));
                broadcastIntent.putExtra("Longitude", String.valueOf(location.getLongitude()));
                broadcastIntent.putExtra("Provider", location.getProvider());
                sendBroadcast(broadcastIntent);

                // Without moving the anchor here, every later update would be measured from the
                // first fix.
                AppContext.lastLocation = location;
            }
        }
    }

    public boolean startLowPowerUpdates() {
        return requestUpdates(false);
    }

    public boolean startHighAccuracyUpdates() {
        return requestUpdates(true);
    }

    /**
     * Passes the last known location to handleLocationUpdate and also requests periodic updates.
     * getLastLocation is only called with permission, and requestUpdates checks permission again.
     */
    @SuppressLint("MissingPermission")
    public boolean refreshLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                handleLocationUpdate(location);
                            }
                        }
                    });
        }

        // Replaces any precise request with the 5-minute one, since both use the same callback.
        return requestUpdates(false);
    }

    @SuppressLint("MissingPermission")
    protected void requestPreciseUpdates() {

        LocationRequest locationRequest = new LocationRequest();
        // Updates are asked for every 5 seconds, as high accuracy ones are in requestUpdates, and
        // arrive only after 200 m of movement.
        locationRequest.setInterval(5000);
        locationRequest.setSmallestDisplacement(200);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationClient != null) {
                locationClient.requestLocationUpdates(locationRequest,
                        locationCallback,
                        Looper.getMainLooper());
            }
        }
    }

    protected void stopLocationUpdates() {
        // Removes every request made with locationCallback, precise or periodic.
        locationClient.removeLocationUpdates(locationCallback);
    }
}
