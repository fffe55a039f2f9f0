/*
 * Runs as a scheduled job that re-registers the app's geofences. It first removes those tied to
 * its broadcast PendingIntent, then adds the list held by AppContext's geofenceManager. Both steps
 * are Play services tasks whose completion comes back to onComplete, which reads the stored
 * "add_geofence" flag to tell the remove result from the add result. onStartJob must store the
 * JobParameters before the remove starts, because onComplete hands them to jobFinished. Geofence
 * events reach GeofenceBroadcastReceiver through the PendingIntent from getPendingIntent.
 */
package com.melleza.geofence;

import com.google.android.gms.location.GeofencingRequest;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import app.preferences.SharedPrefs;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.melleza.core.AppContext;
import com.melleza.utils.GeofenceBroadcastReceiver;

public class GeofenceJobService extends JobService implements OnCompleteListener<Void> {

    /**
     * Built once per service instance by getPendingIntent, so the remove and the add in one cycle
     * use the same object.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * Null until onStartJob stores it; onComplete passes it to jobFinished.
     */
    private JobParameters jobParams;

    private void addGeofences() {
        // Without fine location permission nothing is registered, so no task starts and no
        // callback follows.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        AppContext appContext = AppContext.getInstance();
        // Completion, successful or not, goes to onComplete. The canceled and failure listeners do
        // nothing, so an unsuccessful add is handled only there.
        appContext.geofenceManager.geofencingClient.addGeofences(buildGeofencingRequest(), getPendingIntent())
                .addOnCompleteListener(this)
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private PendingIntent getPendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceBroadcastReceiver.class);
        // Request code 0 and an Intent for the same receiver make the system return a matching
        // PendingIntent, so removal by PendingIntent finds what an earlier add registered.
        // FLAG_MUTABLE lets Play services add the geofencing event extras when it fires.
        mGeofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return mGeofencePendingIntent;
    }


    private boolean isGeofenceAdded() {
        // Defaults to false when the key was never written, so the first completion seen is
        // treated as the remove result.
        return SharedPrefs.get(this).getBoolean("add_geofence", false);
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER a fence fires at once if the device is already inside it when
        // the fence is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        AppContext appContext = AppContext.getInstance();
        // The list is not checked here; onStartJob only starts the cycle when it is non-null and
        // non-empty.
        builder.addGeofences(appContext.geofenceManager.geofences);
        return builder.build();
    }

    private void removeGeofences() {
        if (!hasLocationPermission()) {
            return;
        }

        AppContext appContext = AppContext.getInstance();
        // Removing by PendingIntent drops every geofence registered with it; this task's
        // completion is the first call into onComplete.
        appContext.geofenceManager.geofencingClient.removeGeofences(getPendingIntent()).addOnCompleteListener(this);
    }

    private void setGeofenceAdded(boolean added) {
        SharedPrefs.get(this).edit().putBoolean("add_geofence", added).apply();
    }

    /**
     * A full cycle leaves the flag false. Remove succeeds with the flag false, so add runs and
     * sets it true. When the add succeeds, the flag is reset to false, ready for the next run.
     * The job is finished when the add completes, or when a task fails.
     */
    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            if (!isGeofenceAdded()) {
                addGeofences();
                // Set right after the add is started, so the add's completion, arriving later in
                // onComplete, takes the else branch.
                setGeofenceAdded(true);
                return;
            } else {
                setGeofenceAdded(false);
            }
        }
        // Passing false asks the scheduler not to reschedule this run; a periodic job still recurs
        // on its own period.
        jobFinished(jobParams, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("**DEBUG**", "Geofence Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("**DEBUG**", "Geofence Service destroyed");
    }


    @Override
    public boolean onStartJob(JobParameters params) {
        // Work starts only if AppContext, geofenceManager, its geofencingClient and a non-empty
        // geofence list all exist and location is granted. Otherwise returning false means
        // nothing is pending.
        if (AppContext.getInstance() != null && AppContext.getInstance().geofenceManager != null && AppContext.getInstance().geofenceManager.geofencingClient != null) {
            if (AppContext.getInstance().geofenceManager.geofences != null && AppContext.getInstance().geofenceManager.geofences.size() > 0) {
                if (hasLocationPermission()) {
                    Log.e("**DEBUG**", "Geofence JOB Schedule Start");
                    // The remove and add tasks finish through listeners after this returns;
                    // onComplete marks the job finished.
                    jobParams = params;
                    removeGeofences();
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after it is killed
        // following a start command.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the scheduler not to retry the job when it is stopped early.
        return false;
    }
}
