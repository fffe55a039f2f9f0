// Stand-in for the Play services location class com.google.android.gms.location.GeofencingEvent, for running on the Robolectric host.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.List;

/** Reads a geofence transition (or error) back from the intent GeofencingClient delivered through the app's PendingIntent. */
public final class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = intent.getParcelableArrayListExtra(EXTRA_GEOFENCE_LIST);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT; -1 when the intent carries none. */
    public int getGeofenceTransition() {
        return transition;
    }

    /** Null when the intent carries none. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
