package com.melleza.utils;

import app.location.GeofenceManager;
import app.location.LocationTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melleza.core.AppContext;

/**
 * Restarts location updates after boot, then registers geofences again from the tour geofences in tour
 * mode, or from the cached districts otherwise.
 */
public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new LocationTracker(context).restartLocationUpdates();

        AppContext appContext = (AppContext) context.getApplicationContext();
        if (appContext!=null){
            GeofenceManager geofenceRegistrar = new GeofenceManager(context);
            if (appContext.isTourMode()) {
                geofenceRegistrar.populateTourGeofences(appContext.getTourGeofences());
            } else {
                geofenceRegistrar.populateDistrictGeofences(appContext.getDistricts());
            }
        }
    }
}
