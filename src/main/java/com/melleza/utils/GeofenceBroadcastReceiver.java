package com.melleza.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melleza.service.GeofenceJobIntentService;

/**
 * Triggered by the {@link com.google.android.gms.location.GeofencingApi} when a geofence
 * transition occurs.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Transition handling is handed to a JobIntentService, so the work runs in the background
     * instead of inside this short onReceive call.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Enqueues a JobIntentService passing the context and intent as parameters
        GeofenceJobIntentService.enqueueWork(context, intent);
    }

}
