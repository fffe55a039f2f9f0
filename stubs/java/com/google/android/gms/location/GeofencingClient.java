// Stand-in for the Play services location class com.google.android.gms.location.GeofencingClient, for running on the Robolectric host.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the app's geofences with the PendingIntent each was added with, by request id (adding an id
 * again replaces it). Like Play services the registrations belong to the app, not to one client
 * object. Nothing watches the device's location: a test fires transitions with fireTransition.
 */
public class GeofencingClient {
    private static final int GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION = 1004;

    private static Context registrationsOwner;
    private static Map<String, Pair<Geofence, PendingIntent>> registrations = new LinkedHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Fails with ApiException 1004 (GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION) without fine location permission. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new ApiException(new Status(GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION)));
        }
        for (Geofence geofence : request.getGeofences()) {
            registrations().put(geofence.getRequestId(), Pair.create(geofence, pendingIntent));
        }
        return Tasks.forResult(null);
    }

    /** Removes every geofence that was added with this PendingIntent. */
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        registrations().values().removeIf(registration -> registration.second.equals(pendingIntent));
        return Tasks.forResult(null);
    }

    /** Test helper: the geofences now registered for the app, in the order their ids were first added. */
    public List<Geofence> getRegisteredGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        for (Pair<Geofence, PendingIntent> registration : registrations().values()) {
            geofences.add(registration.first);
        }
        return geofences;
    }

    /**
     * Test helper: delivers a transition (Geofence.GEOFENCE_TRANSITION_*) of the registered
     * geofences with these request ids the way location services do: one intent per PendingIntent
     * they were added with, carrying the transition and the triggering geofences as extras that
     * GeofencingEvent.fromIntent reads.
     */
    public void fireTransition(int transition, String... requestIds) throws PendingIntent.CanceledException {
        Map<PendingIntent, ArrayList<Geofence>> geofencesByIntent = new LinkedHashMap<>();
        for (String requestId : requestIds) {
            Pair<Geofence, PendingIntent> registration = registrations().get(requestId);
            if (registration == null) {
                throw new IllegalArgumentException("No geofence registered with request id " + requestId);
            }
            geofencesByIntent.computeIfAbsent(registration.second, pendingIntent -> new ArrayList<>()).add(registration.first);
        }
        for (Map.Entry<PendingIntent, ArrayList<Geofence>> entry : geofencesByIntent.entrySet()) {
            entry.getKey().send(context, 0, new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putParcelableArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, entry.getValue()));
        }
    }

    /** Test helper: delivers an error code (e.g. 1000, GEOFENCE_NOT_AVAILABLE) to every PendingIntent that has geofences. */
    public void fireError(int errorCode) throws PendingIntent.CanceledException {
        Set<PendingIntent> pendingIntents = new LinkedHashSet<>();
        for (Pair<Geofence, PendingIntent> registration : registrations().values()) {
            pendingIntents.add(registration.second);
        }
        for (PendingIntent pendingIntent : pendingIntents) {
            pendingIntent.send(context, 0, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, errorCode));
        }
    }

    /** The registrations of the current application; a new application (a new test) starts with none. */
    private Map<String, Pair<Geofence, PendingIntent>> registrations() {
        if (registrationsOwner != context) {
            registrationsOwner = context;
            registrations = new LinkedHashMap<>();
        }
        return registrations;
    }
}
