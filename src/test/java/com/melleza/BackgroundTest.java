package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import app.model.Beacon;
import app.model.District;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.melleza.activities.DistrictLandingActivity;
import com.melleza.core.AppContext;
import com.melleza.geofence.GeofenceJobService;
import com.melleza.service.GeofenceJobIntentService;
import com.melleza.service.LocationRequestService;
import com.melleza.utils.GeofenceBroadcastReceiver;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Beacons, geofences, location fixes, boot and the daily district refresh, driven as the host drives them. */
public class BackgroundTest extends AppTestCase {
    private static final String HARBOR_UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    private BeaconManager beacons;
    private GeofencingClient geofences;
    private LocationRequestService locationService;

    @Before
    public void freshProcess() throws Exception {
        // The beacon library's manager outlives a test in this class loader (AppTestCase resets the
        // app's statics); a new process starts without its notifiers and regions.
        beacons = BeaconManager.getInstanceForApplication(app);
        beacons.removeAllMonitorNotifiers();
        beacons.removeAllRangeNotifiers();
        for (Region region : new ArrayList<>(beacons.getMonitoredRegions())) {
            beacons.stopMonitoringBeaconsInRegion(region);
        }
        for (Region region : new ArrayList<>(beacons.getRangedRegions())) {
            beacons.stopRangingBeaconsInRegion(region);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        geofences = LocationServices.getGeofencingClient(app);
        // The location service as it starts once location is granted: it takes the fixes from then on.
        grantLocation();
        locationService = Robolectric.buildService(LocationRequestService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationRequestService.class), locationService.onBind(new Intent()));
        fix(37.8060, -122.4100);
    }

    /** A location fix an hour after the last one (the app asks for one every five seconds, or every five minutes). */
    private void fix(double latitude, double longitude) {
        fix(Duration.ofHours(1), latitude, longitude);
    }

    private void fix(Duration after, double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(after);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> rangeChanges() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.melleza.range.CHANGED".equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private District firstDistrict() {
        return (District) ((AppContext) app).getDistricts().get(0);
    }

    /** Play services forgets the app's geofences (as on a restart of the device). */
    private void dropGeofences() {
        geofences.removeGeofences(PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        assertTrue(geofences.getRegisteredGeofences().isEmpty());
    }

    /**
     * Runs a job as the job scheduler does: binds the job service and starts the job, handing over
     * the given work; returns once the service has taken all of it.
     */
    private void runJob(Class<? extends Service> type, Intent... work) throws Exception {
        ArrayDeque<JobWorkItem> queue = new ArrayDeque<>();
        for (Intent intent : work) {
            queue.add(new JobWorkItem(intent));
        }
        boolean[] drained = {false};
        IInterface callback = (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IJobCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("dequeueWork")) {
                        drained[0] = queue.isEmpty();
                        return queue.poll();
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        Binder binder = new Binder();
        binder.attachInterface(callback, "android.app.job.IJobCallback");
        Service service = Robolectric.buildService(type).create().get();
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(binder, null, 1,
                new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null));
        waitFor(() -> drained[0] || work.length == 0);
    }

    /** The device enters the geofence: location services send the transition, and the job scheduler runs the enqueued work. */
    private void enter(String geofenceId) throws Exception {
        geofences.fireTransition(Geofence.GEOFENCE_TRANSITION_ENTER, geofenceId);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent transition = sent.get(sent.size() - 1);
        assertEquals(GeofenceBroadcastReceiver.class.getName(), transition.getComponent().getClassName());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(573));
        runJob(GeofenceJobIntentService.class, transition);
    }

    private JSONArray triggers() {
        return backend.state().optJSONArray("geofence_triggers");
    }

    /** What the beacon library tells its notifiers when the device is found inside or outside a region. */
    private void regionState(Region region, boolean inside) {
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) {
            notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
            if (inside) {
                notifier.didEnterRegion(region);
            } else {
                notifier.didExitRegion(region);
            }
        }
    }

    private void range(Region region, String major, String minor) {
        org.altbeacon.beacon.Beacon beacon = new org.altbeacon.beacon.Beacon.Builder().setId1(HARBOR_UUID).setId2(major).setId3(minor).build();
        for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
    }

    @Test
    public void beaconsFromTheServerAreMonitoredRangedAndReportedOnce() throws Exception {
        int parsers = beacons.getBeaconParsers().size();
        startAsReturningUser("ana@example.com", DistrictLandingActivity.class);
        // The splash does not set the app's services up a second time.
        assertEquals(parsers, beacons.getBeaconParsers().size());
        waitFor(() -> beacons.getMonitoredRegions().size() == 2);
        Region harbor = null;
        for (Region region : beacons.getMonitoredRegions()) {
            if (region.getId1().toString().equals(HARBOR_UUID)) {
                harbor = region;
            }
        }
        // Entering a region starts ranging.
        regionState(harbor, true);
        assertTrue(beacons.getRangedRegions().contains(harbor));
        range(harbor, "1", "2");
        range(harbor, "1", "2");
        range(harbor, "1", "1");
        // A beacon other than the last one reported is reported once, with the stored log-in.
        waitFor(() -> backend.state().optJSONArray("beacon_detections").length() == 2);
        JSONArray detections = backend.state().getJSONArray("beacon_detections");
        assertEquals(1001 + 1002, detections.getJSONObject(0).getInt("beacon_id") + detections.getJSONObject(1).getInt("beacon_id"));
        assertEquals(1, detections.getJSONObject(0).getInt("user_id"));
        // Entering again keeps the one ranging notifier; leaving stops ranging.
        regionState(harbor, true);
        assertEquals(1, beacons.getRangingNotifiers().size());
        regionState(harbor, false);
        assertFalse(beacons.getRangedRegions().contains(harbor));

        // A new process reads the regions back and monitors them again.
        for (Region region : new ArrayList<>(beacons.getMonitoredRegions())) {
            beacons.stopMonitoringBeaconsInRegion(region);
        }
        AppContext restarted = new AppContext();
        ReflectionHelpers.callInstanceMethod(android.app.Application.class, restarted, "attach",
                ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();
        assertEquals(HARBOR_UUID, ((Beacon) restarted.getBeaconConfigs().get(0)).getUuid());
        assertEquals(2, beacons.getMonitoredRegions().size());
        assertTrue(beacons.getMonitoredRegions().contains(harbor));
    }

    @Test
    public void enteringADistrictIsReportedAtMostOncePerHalfHour() throws Exception {
        startAsReturningUser("ana@example.com", DistrictLandingActivity.class);
        waitFor(() -> geofences.getRegisteredGeofences().size() == 3);
        enter("district_1");
        waitFor(() -> triggers().length() == 1);
        assertEquals("district_1", triggers().getJSONObject(0).getString("geofence_id"));
        assertEquals(37.806, triggers().getJSONObject(0).getDouble("latitude"), 0.0001);
        assertEquals(1, triggers().getJSONObject(0).getInt("user_id"));
        // Again at once: not reported (a report stores its time).
        SharedPreferences prefs = app.getSharedPreferences("melleza_preferences", 0);
        long reported = prefs.getLong("last_triggered_time", 0);
        enter("district_1");
        assertEquals(reported, prefs.getLong("last_triggered_time", 0));
        // Seventy minutes after the last report it is reported again.
        prefs.edit().putLong("last_triggered_time", new Date().getTime() - 70 * 60 * 1000L).apply();
        enter("district_1");
        waitFor(() -> triggers().length() == 2);

        // A report schedules the job that removes the geofences and adds them again.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(203));
        dropGeofences();
        runJob(GeofenceJobService.class);
        waitFor(() -> geofences.getRegisteredGeofences().size() == 3);
    }

    @Test
    public void eachFixIsKeptAndAMoveOf25MilesReloadsTheDistricts() throws Exception {
        // Before any log-in a far move is kept and announced, and the receiver waits for a session.
        fix(33.4500, -112.0700);
        assertEquals("33.45", AppContext.currentLatitude);
        assertEquals("-112.07", AppContext.currentLongitude);
        assertEquals(1, rangeChanges().size());
        assertEquals(app.getPackageName(), rangeChanges().get(0).getPackage());
        assertEquals("33.45", rangeChanges().get(0).getStringExtra("Latitude"));

        startAsReturningUser("ana@example.com", DistrictLandingActivity.class);
        waitFor(() -> geofences.getRegisteredGeofences().size() == 3);
        assertEquals(3, firstDistrict().getId());
        // Ten miles on: no new range.
        fix(33.5900, -112.0700);
        assertEquals("33.59", AppContext.currentLatitude);
        assertEquals(1, rangeChanges().size());
        // Far away: the districts around the new place replace the old ones, with their geofences.
        fix(45.5230, -122.6760);
        assertEquals(2, rangeChanges().size());
        dropGeofences();
        waitFor(() -> geofences.getRegisteredGeofences().size() == 3);
        assertEquals(2, firstDistrict().getId());
    }

    @Test
    public void aServiceStartedWithAKnownLocationTakesAFixEveryFewSeconds() {
        // Ten seconds and a mile after the first fix.
        fix(Duration.ofSeconds(10), 37.8200, -122.4100);
        assertEquals("37.82", AppContext.currentLatitude);
    }

    @Test
    public void bootRestartsLocationUpdatesAndRegistersTheGeofencesAgain() throws Exception {
        startAsReturningUser("ana@example.com", DistrictLandingActivity.class);
        waitFor(() -> geofences.getRegisteredGeofences().size() == 3);
        // The device restarts: no screen and no location service run, Play services forgot the geofences.
        locationService.onDestroy();
        dropGeofences();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, geofences.getRegisteredGeofences().size());
        // The location tracker takes the fixes now.
        fix(45.5230, -122.6760);
        assertEquals("45.523", AppContext.currentLatitude);
        assertEquals(1, rangeChanges().size());
        assertEquals(app.getPackageName(), rangeChanges().get(0).getPackage());
    }

    @Test
    public void districtsAreRefreshedEveryDay() throws Exception {
        startAsReturningUser("ana@example.com", DistrictLandingActivity.class);
        waitFor(() -> geofences.getRegisteredGeofences().size() == 3);
        District loaded = firstDistrict();
        dropGeofences();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
        waitFor(() -> firstDistrict() != loaded);
        waitFor(() -> geofences.getRegisteredGeofences().size() == 3);
        assertEquals(1, firstDistrict().getId());
        // Each district keeps its own radius (1.5 miles for the first).
        assertEquals(1.5f * 1609, geofences.getRegisteredGeofences().get(0).getRadius(), 0.1f);
    }
}
