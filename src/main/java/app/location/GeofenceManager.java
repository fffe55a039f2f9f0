/*
 * Turns tour or district coordinates into enter-only circular geofences and registers them with
 * Play services location in one request, so transitions are delivered as broadcasts to
 * GeofenceBroadcastReceiver. Each populate call clears the shared geofences list, refills it, then
 * calls addGeofences, which builds the request from that list. Add and remove share one cached
 * PendingIntent, so removeGeofences targets what was added with it. A timestamp in shared
 * preferences records district registrations, while tour registrations store -1 instead.
 */
package app.location;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import app.base.AppUtils;

import com.melleza.R;
import com.melleza.utils.GeofenceBroadcastReceiver;

import java.util.ArrayList;
import java.util.Date;

import app.model.District;
import app.model.Tour;

public class GeofenceManager {

    private Context appContext;

    /**
     * Created on first use by getPendingIntent and reused, so add and remove calls target the same
     * intent.
     */
    private PendingIntent pendingIntent;
    /**
     * Fences for the next request; cleared and refilled by each populate call and read by
     * buildRequest.
     */
    public ArrayList<Geofence> geofences;

    public GeofencingClient geofencingClient;
    /**
     * Shared by add and remove calls; it only logs the outcome, so callers get no result back.
     */
    private OnSuccessListener<Void> successListener = new OnSuccessListener<Void>() {
        @Override
        public void onSuccess(Void result) {
            Log.e("Geofence", "Success");
        }
    };
    private OnFailureListener failureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            e.printStackTrace();
            Log.e("Geofence", "Failure");
        }
    };

    public GeofenceManager(Context context) {
        appContext = context;
        geofences = new ArrayList<>();
        geofencingClient = LocationServices.getGeofencingClient(appContext);
    }

    /**
     * Skips entries with a null or blank latitude or longitude, and any whose values fail to
     * parse, printing the error; the rest keep their own id as request id. A null or empty list
     * returns right after clearing, with nothing sent to the client, so fences registered earlier
     * stay registered.
     */
    public void populateTourGeofences(ArrayList<Tour.Geofence> geofenceList) {

        geofences.clear();

        AppUtils.logLongMessage("Populate Tour Geofence list");

        /* Populate the geofence list */
        if (geofenceList != null && !geofenceList.isEmpty()) {
            for (Tour.Geofence geofence : geofenceList) {
                if ((geofence.getLatitude() != null && !geofence.getLatitude().equals("")) && (geofence.getLongitude() != null && !geofence.getLongitude().equals(""))) {

                    // Kept when the radius is blank or not a number; a parsable radius is taken as
                    // miles, e.g. "2" becomes 2 × 1609 = 3218 m.
                    float radius = 8046f;

                    if (geofence.getRadius() != null && !geofence.getRadius().equals("")) {
                        try {
                            radius = Float.valueOf(geofence.getRadius()) * 1609; /* Miles to meter */
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // Double.valueOf throws on text such as "abc"; the catch drops only this entry
                    // and the loop goes on.
                    try {
                        Geofence fence = new Geofence.Builder()
                                .setRequestId(geofence.getId())
                                .setCircularRegion(Double.valueOf(geofence.getLatitude()), Double.valueOf(geofence.getLongitude()), radius)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                .build();

                        geofences.add(fence);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            addGeofences(true);
        }
    }

    /**
     * Same flow as the tour variant, but only the first 20 districts are considered, e.g. 35
     * districts yield at most 20 fences, and request ids get a district_ prefix, so a district and
     * a tour fence with the same id stay apart. An empty list returns after clearing.
     */
    public void populateDistrictGeofences(ArrayList<District> districtList) {

        geofences.clear();

        AppUtils.logLongMessage("Populate District Geofence list");

        if (districtList.size() > 0) {
            for (int count = 0; count < (districtList.size() > 20 ? 20 : districtList.size()); count++) {

                District district = districtList.get(count);

                if ((district.getLatitude() != null && !district.getLatitude().equals("")) && (district.getLongitude() != null && !district.getLongitude().equals(""))) {

                    float radius = 8046f;

                    if (district.getRadius() != null && !district.getRadius().equals("")) {
                        try {
                            radius = Float.valueOf(district.getRadius()) * 1609; /* Miles to meter */
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        Geofence fence = new Geofence.Builder()
                                .setRequestId("district_" + district.getId())
                                .setCircularRegion(Double.valueOf(district.getLatitude()), Double.valueOf(district.getLongitude()), radius)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                .build();

                        geofences.add(fence);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            addGeofences(false);
        }
    }

    /**
     * Issues the add asynchronously, then stores the current time in milliseconds for districts or
     * -1 for tours; the value is written right after the call is issued, before its outcome is
     * known. A missing location permission surfaces as SecurityException, which is logged and
     * skips the preference write.
     */
    private void addGeofences(boolean isTour) {

        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(appContext);
        }

        AppUtils.logLongMessage("Add Geofences.");
        try {
            geofencingClient.addGeofences(buildRequest(), getPendingIntent())
                    .addOnSuccessListener(successListener)
                    .addOnFailureListener(failureListener);

            if (!isTour)
                appContext.getSharedPreferences("melleza_preferences", Context.MODE_PRIVATE).edit().putLong("geofence_add_time", new Date().getTime()).apply();
            else
                appContext.getSharedPreferences("melleza_preferences", Context.MODE_PRIVATE).edit().putLong("geofence_add_time", -1L).apply();

        } catch (SecurityException securityException) {
            securityException.printStackTrace();
            AppUtils.logLongMessage("Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences");
        }
    }

    /**
     * Removes the fences registered with the cached PendingIntent; the local geofences list is
     * left as it is.
     */
    public void removeGeofences() {

        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(appContext);
        }

        try {
            geofencingClient.removeGeofences(getPendingIntent())
                    .addOnSuccessListener(successListener)
                    .addOnFailureListener(failureListener);
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
            AppUtils.logLongMessage("Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences");
        }
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences.
     *
     * @return A PendingIntent for the GeofenceBroadcastReceiver.
     */
    private PendingIntent getPendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(appContext, GeofenceBroadcastReceiver.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching system PendingIntent; it
        // must be mutable because location services add the transition details to the intent on
        // delivery.
        pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent;
    }

    private GeofencingRequest buildRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // A fence the device is already inside at registration fires an enter event at once.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        // Add the geofences to be monitored.
        builder.addGeofences(geofences);
        // Return the request.
        return builder.build();
    }

    /**
     * Maps three known codes to their own string resources; any other code gets the generic
     * unknown-error text.
     */
    public static String getErrorMessage(Context context, int errorCode) {
        Resources resources = context.getResources();
        switch (errorCode) {
            case 1000:
                return resources.getString(R.string.geofence_not_available);
            case 1001:
                return resources.getString(R.string.geofence_too_many_geofences);
            case 1002:
                return resources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return resources.getString(R.string.unknown_geofence_error);
        }
    }

}
