/*
 * Handles geofence events delivered as work Intents. It reads the GeofencingEvent, ignores errors
 * and every transition but enter, and reports the first triggering geofence with the current
 * coordinates to a server. Repeat reports are throttled through the "melleza_preferences"
 * SharedPreferences keys "geofence_add_time", "last_geofence_id" and "last_triggered_time".
 * Coordinates come from the static fields of AppContext, which LocationRequestService fills.
 * Reports are posted from an AsyncTask on the thread pool, and the throttled path also schedules a
 * periodic GeofenceJobService job.
 */
package com.melleza.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import app.base.AppUtils;
import app.location.GeofenceManager;
import app.network.ApiClient;

import com.melleza.R;
import com.melleza.core.AppContext;
import com.melleza.geofence.GeofenceJobService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GeofenceJobIntentService extends JobIntentService {

    /**
     * JobIntentService uses this id for all of this service's work; it must differ from other job
     * ids in the app, such as the 203 used by scheduleJob.
     */
    private static final int JOB_ID = 573;

    public static void enqueueWork(@NonNull Context context, @NonNull Intent work) {
        JobIntentService.enqueueWork(context, GeofenceJobIntentService.class, JOB_ID, work);
    }

    /**
     * Joins the request ids with ", " after the transition label, so fences "a" and "b" give
     * "<label>: a, b".
     */
    private String buildTriggerMessage(Context context, int geofenceTransition, List<Geofence> triggeringGeofences) {
        String geofenceTransitionString = getTransitionString(geofenceTransition);

        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList);

        return geofenceTransitionString + ": " + triggeringGeofencesIdsString;
    }

    /**
     * Only enter and exit get their own strings; dwell and any other value fall to the
     * unknown-transition text.
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return getString(R.string.geofence_transition_entered);
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return getString(R.string.geofence_transition_exited);
            default:
                return getString(R.string.unknown_geofence_transition);
        }
    }

    private void scheduleJob() {
        // Below API 26 no job is scheduled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        ComponentName serviceName = new ComponentName(this, GeofenceJobService.class);
        // Scheduling again with the same id 203 replaces the pending job, so repeated entries keep
        // a single periodic job.
        JobInfo.Builder builder = new JobInfo.Builder(203, serviceName);
        // 300000 ms is 5 minutes; the platform raises any period below its 15-minute minimum, so
        // runs come no more often than that.
        builder.setPeriodic(300000L);
        // The job waits until some network connection is available.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(builder.build());
        }
    }

    private void sendGeofenceTrigger(Geofence geofence) {
        // Nothing is sent unless both coordinate strings are present; an empty string counts as
        // missing, which also keeps Double.valueOf below from being given "".
        if (AppContext.currentLatitude == null || AppContext.currentLatitude.isEmpty() || AppContext.currentLongitude == null || AppContext.currentLongitude.isEmpty()) {
            AppUtils.logLongMessage("Location null");
            return;
        }

        AppUtils.logLongMessage("Location:" + AppContext.currentLatitude + ", " + AppContext.currentLongitude);

        HashMap postData = new HashMap();
        postData.put("action", "update_geofence_trigger");
        postData.put("geofence_id", geofence.getRequestId());
        // Double.valueOf parses back the text LocationRequestService wrote with String.valueOf of
        // a double, e.g. "52.5" gives 52.5.
        postData.put("latitude", Double.valueOf(AppContext.currentLatitude));
        postData.put("longitude", Double.valueOf(AppContext.currentLongitude));
        GeofenceTriggerTask task = new GeofenceTriggerTask(postData);
        // THREAD_POOL_EXECUTOR runs reports in parallel instead of queuing them behind other
        // AsyncTasks on the serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // fromIntent returns null when the Intent carries no geofencing data; the work then ends
        // with nothing logged.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent == null) {
            return;
        }

        if (geofencingEvent.hasError()) {
            AppUtils.logLongMessage("Geofence Error Code: " + geofencingEvent.getErrorCode());
            AppUtils.logLongMessage(GeofenceManager.getErrorMessage(this, geofencingEvent.getErrorCode()));
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

            // Only the first triggering fence is reported or throttled, even when several fire in
            // one event.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            String msg = buildTriggerMessage(this, geofenceTransition, triggeringGeofences);

            final long currentTime = new Date().getTime();
            SharedPreferences preferences = getSharedPreferences("melleza_preferences", Context.MODE_PRIVATE);
            // -1 marks a missing value. On that path every enter is reported, and the id, the time
            // and the job are neither stored nor scheduled.
            long lastAddTime = preferences.getLong("geofence_add_time", -1);

            AppUtils.logLongMessage(msg);
            if (lastAddTime == -1) {
                sendGeofenceTrigger(triggeringGeofences.get(0));
                AppUtils.logLongMessage("Geofence: Notification");
            } else {
                String triggeringGeofenceId = triggeringGeofences.get(0).getRequestId();

                String last_geofence_id = preferences.getString("last_geofence_id", "");

                AppUtils.logLongMessage("Geofence IDs : Old - " + last_geofence_id + " New - " + triggeringGeofenceId);
                // A repeat entry into the same fence is reported at most once per 30 minutes;
                // entry into a different fence is reported at once.
                if (triggeringGeofenceId.equals(last_geofence_id)) {
                    // With no stored time the default 0 makes the gap the full epoch time in
                    // minutes, so the first repeat is reported.
                    long last_triggered_time = preferences.getLong("last_triggered_time", 0);

                    // Whole minutes elapsed since the last report: 2 h 10 min gives 130, which
                    // triggers a report; 25 min gives 25, which does not.
                    long tdiff = currentTime - last_triggered_time;
                    long mins = tdiff / (1000 * 60);

                    AppUtils.logLongMessage("Geofence : Trigger Difference " + mins);

                    // The test is strictly greater: a gap of 30 min 59 s gives 30 whole minutes
                    // and is not reported; 31 minutes is.
                    if (mins > 30) {
                        sendGeofenceTrigger(triggeringGeofences.get(0));
                        AppUtils.logLongMessage("Geofence: Notification");
                        preferences.edit().putLong("last_triggered_time", currentTime).apply();
                    }
                } else {
                    sendGeofenceTrigger(triggeringGeofences.get(0));
                    AppUtils.logLongMessage("Geofence: Notification");
                    preferences.edit().putLong("last_triggered_time", currentTime).apply();
                }
                // Stored on every enter on this path, reported or not, so the next event is
                // compared with the latest fence.
                preferences.edit().putString("last_geofence_id", triggeringGeofenceId).apply();

                // Runs after every enter on this path, whether or not a report was sent.
                scheduleJob();
            }
        } else {
            // Log the error.
            AppUtils.logLongMessage(getString(R.string.geofence_transition_invalid_type, geofenceTransition));
        }
    }

    /**
     * Raw AsyncTask that posts the report map; its result is only logged.
     */
    private class GeofenceTriggerTask extends AsyncTask {

        private HashMap params;

        GeofenceTriggerTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            ApiClient client = new ApiClient("https://service.example/api/v3/geofence_trigger");
            // Runs on a pool thread; the returned value is handed to onPostExecute on the main
            // thread.
            return client.sendPost(params, 3);
        }

        protected void logResult(String result) {
            // The base onPostExecute does nothing, so this call only precedes the logging.
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
        }

        @Override
        protected void onPostExecute(Object o) {
            logResult((String) o);
        }
    }

}
