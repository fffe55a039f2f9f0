/*
 * Holds app-wide state for the process and runs iBeacon detection. On process start, onCreate
 * calls initServices, which reads package and device details, opens the database, loads fonts,
 * loads beacon configs from RegionStore and then starts scanning, which turns each config into a
 * monitored region. Entering a region starts ranging and installs one shared range notifier; each
 * newly seen beacon is posted to a server on a background task with the stored login token. The
 * activity lifecycle callbacks keep a weak reference to the last started activity and a foreground
 * flag, which onTrimMemory and onActivityResumed use to pause and later resume audio in four
 * screen types.
 */
package com.melleza.core;

import app.model.Beacon;
import app.model.District;
import app.model.Property;
import app.model.Tour;
import app.model.Tour.Screen;
import app.model.Tour.TourStop;
import app.model.UserProfile;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.base.DatabaseHolder;

import com.melleza.service.DistrictService;

import app.location.GeofenceManager;
import app.location.InstallationId;
import app.location.RegionStore;

import app.network.ApiClient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;

import androidx.collection.LruCache;

import com.melleza.activities.ContestOfferDetailActivity;
import com.melleza.activities.OfferDetailActivity;
import com.melleza.activities.TourStopActivity;
import com.melleza.activities.TourWelcomeEndScreen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself as its own activity lifecycle callback in initServices and acts as the
 * bootstrap notifier handed to RegionBootstrap, so region events arrive in didEnterRegion,
 * didExitRegion and didDetermineStateForRegion.
 */
public class AppContext extends Application implements Application.ActivityLifecycleCallbacks, BootstrapNotifier {
    /**
     * Version, OS and device fields are filled by loadPackageInfo during initServices and stay
     * null or zero before that.
     */
    public static String appVersionName;
    public static int appVersionCode;
    public static String deviceId;
    public static String osVersion;
    public static String deviceModel;
    public static String currentLatitude;
    public static Location lastLocation;
    /**
     * Set true on every activity resume and false on every pause, so it is briefly false while one
     * activity hands over to the next.
     */
    public static boolean isForeground = false;
    /**
     * Weak so a finished activity can still be collected; set in onActivityStarted and cleared in
     * onActivityDestroyed only when the destroyed activity is the one it points to.
     */
    public static WeakReference<Activity> currentActivity;
    /**
     * Stays zero until initServices reads the display metrics.
     */
    public static int screenWidth = 0;
    public static int screenHeight;
    public static String currentLongitude;
    public static Typeface typefaceBold;
    public static Typeface typefaceSemibold;
    public static Typeface typefaceRegular;
    public static Typeface typefaceLight;
    public static Typeface typefaceRobotoRegular;
    public static Typeface typefaceLato;
    public static Typeface typefaceRobotoBold;
    /**
     * The last beacon reported to the server; comparing against it keeps the same beacon from
     * being posted on every ranging cycle, and setting it to null makes the next beacon count as
     * new.
     */
    public static org.altbeacon.beacon.Beacon lastBeacon;
    private static UserProfile session;
    private static String authToken;
    private static String pushToken;
    private static String pushMessage;
    /**
     * Assigned in initServices, so getInstance returns null until onCreate has run.
     */
    private static AppContext instance;
    /**
     * Null until the first refreshMonitoredRegions call that yields at least one region; its
     * presence decides how later refreshes start monitoring.
     */
    private RegionBootstrap regionBootstrap;
    private BeaconManager beaconManager;
    /**
     * Raw list whose entries refreshMonitoredRegions casts to app.model.Beacon and reads only for
     * their UUID.
     */
    private ArrayList beaconConfigs;
    private ArrayList districts;
    private ArrayList tourGeofences;
    private ArrayList contests;
    private ArrayList tourStops;
    private District selectedDistrict;
    private Property selectedProperty;
    private Tour selectedTour;
    private TourStop selectedTourStop;
    private Screen selectedTourScreen;
    private boolean contestJoined;
    private boolean tourMode;
    public DistrictService districtService;
    public GeofenceManager geofenceManager;
    /**
     * Set when the UI is hidden in onTrimMemory and cleared by the next onActivityResumed, so
     * media resumes only once per hide.
     */
    private boolean pendingResume;
    public static SQLiteDatabase database;
    /**
     * Capacity is counted in bytes because sizeOf returns each bitmap's byte count.
     */
    public static LruCache<String, Bitmap> bitmapCache;

    /**
     * If the package lookup throws, the method returns early and osVersion, deviceId and
     * deviceModel stay unset as well as the version fields.
     */
    private void loadPackageInfo() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        osVersion = Build.VERSION.RELEASE;
        deviceId = InstallationId.getInstallationId(this);
        deviceModel = getDeviceName();
    }

    public static void setPushToken(String pushToken) {
        AppContext.pushToken = pushToken;
    }

    public static void setPushMessage(String pushMessage) {
        AppContext.pushMessage = pushMessage;
    }

    public static void setAuthToken(String authToken) {
        AppContext.authToken = authToken;
    }

    public static void setSession(UserProfile session) {
        AppContext.session = session;
    }

    /**
     * Builds the request body from the beacon's three identifiers, logs it as JSON and posts it on
     * AsyncTask's thread pool, so several uploads can run at once instead of queuing on the serial
     * default executor.
     */
    private void reportBeacon(org.altbeacon.beacon.Beacon beacon, String token) {
        HashMap params = new HashMap<String, String>();
        params.put("action", "update_beacon_detection");
        params.put("beacon_uuid", beacon.getId1().toString());
        params.put("major", beacon.getId2().toString());
        params.put("minor", beacon.getId3().toString());
        AppUtils.logLongMessage(new JSONObject(params).toString());
        BeaconUploadTask uploadTask = new BeaconUploadTask(params, token);
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Avoids repeating the maker name: manufacturer "Maker" with model "Maker Z5" gives "Maker
     * Z5", while model "Z5" gives "Maker Z5". The prefix check is case sensitive, so "maker Z5"
     * would become "Maker maker Z5".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static String getPushToken() {
        return pushToken;
    }

    /**
     * Maps the system location mode to a name and appends the app version code, e.g. high accuracy
     * with version code 42 gives "LOCATION_MODE_HIGH_ACCURACY_42". Any mode not matched, including
     * off, yields "LOCATION_MODE_OFF_" plus the code, while a missing setting returns
     * "LOCATION_MODE_OFF" with no suffix.
     */
    public static String getLocationMode(Context context) {
        try {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            String locationMode = "LOCATION_MODE_OFF";
            if (mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                locationMode = "LOCATION_MODE_BATTERY_SAVING";
            } else if (mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                locationMode = "LOCATION_MODE_HIGH_ACCURACY";
            } else if (mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                locationMode = "LOCATION_MODE_SENSORS_ONLY";
            }
            return locationMode + "_" + appVersionCode;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return "LOCATION_MODE_OFF";
        }
    }

    public static String getPushMessage() {
        return pushMessage;
    }

    public static String getAuthToken() {
        return authToken;
    }

    public static UserProfile getSession() {
        return session;
    }

    /**
     * Region refresh runs here only when configs are already loaded; an empty or null list leaves
     * nothing monitored until refreshMonitoredRegions is called later.
     */
    private void initBeaconScanning() {
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // iBeacon advertisement layout
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // In the background the scanner listens for 5 seconds and then waits 20 seconds before the
        // next scan, both values in milliseconds.
        beaconManager.setBackgroundBetweenScanPeriod(20000L);
        beaconManager.setBackgroundScanPeriod(5000L);
        if (beaconConfigs != null && beaconConfigs.size() > 0) {
            refreshMonitoredRegions();
        }
        new BackgroundPowerSaver(this);
    }

    /**
     * The opened database is kept in the static field, so every caller shares the one connection
     * from DatabaseHolder.
     */
    private void initDatabase() {
        DatabaseHolder databaseHolder = new DatabaseHolder(this);
        databaseHolder.openDatabase();
        database = databaseHolder.getDatabase();
    }


    /**
     * Needs beaconManager and beaconConfigs to be set, so it can only run after initBeaconScanning
     * has created the manager and a config list exists. It works on copies of the manager's region
     * collections, so stopping a region inside the loop does not change the list being walked.
     */
    public void refreshMonitoredRegions() {
        // Drop every region currently monitored or ranged before registering the configured ones
        ArrayList<Region> monitoredRegions = new ArrayList<>(beaconManager.getMonitoredRegions());
        Region monitoredRegion;
        for (int i = 0; i < monitoredRegions.size(); i++) {
            monitoredRegion = monitoredRegions.get(i);
            try {
                beaconManager.stopMonitoringBeaconsInRegion(monitoredRegion);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Ranged regions are stopped too, so no ranging from the old set keeps running after the
        // refresh.
        monitoredRegions = new ArrayList<>(beaconManager.getRangedRegions());
        for (int i = 0; i < monitoredRegions.size(); i++) {
            monitoredRegion = monitoredRegions.get(i);
            try {
                beaconManager.stopRangingBeaconsInRegion(monitoredRegion);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        AppUtils.logLongMessage("Beacon: Monitoring Regions");
        ArrayList<Region> updatedRegions = new ArrayList<>();
        Beacon beaconConfig;
        Identifier parsedUuid;
        for (int i = 0; i < beaconConfigs.size(); i++) {
            beaconConfig = (Beacon) beaconConfigs.get(i);
            parsedUuid = null;
            // A UUID that fails to parse is logged and skipped; the remaining configs are still
            // registered.
            try {
                parsedUuid = Identifier.parse(beaconConfig.getUuid());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (parsedUuid != null) {
                // The number comes from the position in the configured list, not from the count of
                // parsed regions, so a config whose UUID fails to parse leaves a gap: if the
                // second of three fails, the ids are MellezaBeacon_1 and MellezaBeacon_3.
                monitoredRegion = new Region("MellezaBeacon_" + (i + 1), parsedUuid, null, null);
                updatedRegions.add(monitoredRegion);
                AppUtils.logLongMessage("Beacon: Monitoring Regions: " + monitoredRegion.getUniqueId());
            }
        }
        // When no config parses, the old regions stay stopped, nothing new is monitored and
        // lastBeacon keeps its value.
        if (updatedRegions.size() > 0) {
            // Clearing lastBeacon makes the first beacon seen after a refresh get reported even if
            // it matches the one reported before.
            lastBeacon = null;
            // The first refresh hands the regions to a new RegionBootstrap; later refreshes start
            // monitoring on the manager directly.
            if (regionBootstrap == null) {
                regionBootstrap = new RegionBootstrap(this, updatedRegions);
            } else {
                for (Region region : updatedRegions) {
                    try {
                        beaconManager.startMonitoringBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            AppUtils.logLongMessage("Monitored Regions: " + beaconManager.getMonitoredRegions().size());
        }
    }

    /**
     * Only stores the list; monitoring changes only when refreshMonitoredRegions is called
     * afterwards.
     */
    public void setBeaconConfigs(ArrayList beaconConfigs) {
        this.beaconConfigs = beaconConfigs;
    }

    public void setContestJoined(boolean contestJoined) {
        this.contestJoined = contestJoined;
    }

    public void setContests(ArrayList contests) {
        this.contests = contests;
    }

    public void setDistricts(ArrayList districts) {
        this.districts = districts;
    }

    public void setTourStops(ArrayList tourStops) {
        this.tourStops = tourStops;
    }

    public void setSelectedProperty(Property selectedProperty) {
        this.selectedProperty = selectedProperty;
    }

    public void setSelectedTour(Tour selectedTour) {
        this.selectedTour = selectedTour;
    }

    public void setSelectedTourStop(TourStop selectedTourStop) {
        this.selectedTourStop = selectedTourStop;
    }

    public void setSelectedDistrict(District selectedDistrict) {
        this.selectedDistrict = selectedDistrict;
    }

    public void setTourMode(boolean tourMode) {
        this.tourMode = tourMode;
    }

    public void setSelectedTourScreen(Screen selectedTourScreen) {
        this.selectedTourScreen = selectedTourScreen;
    }

    /**
     * Raw AsyncTask that ignores its execute arguments and uses the parameters and token given to
     * the constructor.
     */
    private class BeaconUploadTask extends AsyncTask {

        private HashMap params;
        private String token;

        BeaconUploadTask(HashMap params, String token) {
            this.params = params;
            this.token = token;
        }

        @Override
        protected String doInBackground(Object... params) {
            String url = "https://beacons.example/api/v3/beacon";
            ApiClient client = new ApiClient(url);
            return client.sendPostWithToken(this.params, token, 4);
        }

        protected void logResult(String result) {
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground returns the client's String response, so the cast here matches what
            // that method returns.
            logResult((String) o);
        }
    }

    /**
     * Only logs; ranging for the region is stopped in didDetermineStateForRegion when the state
     * becomes OUTSIDE.
     */
    @Override
    public void didExitRegion(Region region) {
        AppUtils.logLongMessage("Beacon: Region Exit: " + region.getUniqueId());
    }

    /**
     * INSIDE and OUTSIDE are the monitor state constants; any other state value changes nothing.
     */
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        if (state == INSIDE) {
            AppUtils.logLongMessage("Beacon: State start: " + region.getUniqueId());
            try {
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (state == OUTSIDE) {
            AppUtils.logLongMessage("Beacon: Beacons state stops: " + region.getUniqueId());
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Ranging starts on every entry, but the notifier is added only while the manager has none, so
     * repeated entries do not stack notifiers.
     */
    @Override
    public void didEnterRegion(Region region) {
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        AppUtils.logLongMessage("Beacon: Region Enter: " + region.getUniqueId());
        AppUtils.logLongMessage(region.getUniqueId() + ": " + region.getId1() + ", " + region.getId2() + ", " + region.getId3());
        // One notifier serves every region; later entries only start ranging.
        if (!beaconManager.getRangingNotifiers().isEmpty()) {
            return;
        }
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection beacons, Region region) {
                // An empty ranging result is ignored, and only the first beacon in the collection
                // is examined and possibly reported.
                if (beacons.size() > 0) {
                    org.altbeacon.beacon.Beacon firstBeacon = (org.altbeacon.beacon.Beacon) beacons.iterator().next();
                    AppUtils.logLongMessage("Id1: " + firstBeacon.getId1() + "\nId2: " + firstBeacon.getId2() + "\nId3: " + firstBeacon.getId3() + "\nDistance:" + firstBeacon.getDistance() + "\nRssi:" + firstBeacon.getRssi() + "\nTxPower:" + firstBeacon.getTxPower() + "\nBluetooth name:" + firstBeacon.getBluetoothName());
                    // Report only when a different beacon than the last reported one is seen
                    if (lastBeacon == null || !(lastBeacon.getId1().equals(firstBeacon.getId1()) && lastBeacon.getId2().equals(firstBeacon.getId2()) && lastBeacon.getId3().equals(firstBeacon.getId3()))) {
                        lastBeacon = firstBeacon;
                        // The token comes from the app's private preferences and is an empty
                        // string when no login token has been stored.
                        SharedPreferences sharedPref = getSharedPreferences("melleza_preferences", Context.MODE_PRIVATE);
                        reportBeacon(firstBeacon, sharedPref.getString("last_login_token", ""));
                    }
                }
            }
        });
    }

    public ArrayList getBeaconConfigs() {
        return beaconConfigs;
    }

    public ArrayList getContests() {
        return contests;
    }

    public ArrayList getDistricts() {
        return districts;
    }


    public ArrayList getTourStops() {
        return tourStops;
    }

    public Property getSelectedProperty() {
        return selectedProperty;
    }

    public Tour getSelectedTour() {
        return selectedTour;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppUtils.logLongMessage("onActivityCreated " + activity.getClass().toString());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppUtils.logLongMessage("onActivityDestroyed " + activity.getClass().toString());
        // Compares against the destroyed activity so that a newer activity already started in its
        // place keeps its reference.
        if (currentActivity != null && currentActivity.get() != null && ((BaseActivity) currentActivity.get()).equals(activity)) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppUtils.logLongMessage("onActivityPaused " + activity.getClass().toString());
        isForeground = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppUtils.logLongMessage("onActivityResumed " + activity.getClass().toString());
        isForeground = true;
        // Resumes media only after a UI-hidden trim set the flag; the flag is cleared first so a
        // second resume does nothing.
        if (pendingResume) {
            pendingResume = false;
            if (currentActivity != null && currentActivity.get() != null) {
                // Uses exact class equality, so a subclass of one of these screens is neither
                // resumed here nor paused in onTrimMemory.
                if (currentActivity.get().getClass().equals(OfferDetailActivity.class)) {
                    ((OfferDetailActivity) currentActivity.get()).resumeAudio();
                } else if (currentActivity.get().getClass().equals(ContestOfferDetailActivity.class)) {
                    ((ContestOfferDetailActivity) currentActivity.get()).resumePlayback();
                } else if (currentActivity.get().getClass().equals(TourStopActivity.class)) {
                    ((TourStopActivity) currentActivity.get()).resumeAudio();
                } else if (currentActivity.get().getClass().equals(TourWelcomeEndScreen.class)) {
                    ((TourWelcomeEndScreen) currentActivity.get()).resumeAudio();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppUtils.logLongMessage("onActivityStarted " + activity.getClass().toString());
        // Updated on start rather than resume, so the reference points to the most recently
        // started activity even before it is resumed.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AppUtils.logLongMessage("onActivityStopped " + activity.getClass().toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initServices();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        // A quarter of the app's memory class, in bytes
        int cacheSize = 1024 * 1024 * memClass / 4;
        // For a memory class of 128 MB the cache holds 1024 * 1024 * 128 / 4 = 33,554,432 bytes,
        // i.e. 32 MB of bitmaps before the least recently used ones are evicted.
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // UI went to the background: pause media in the current screen until it resumes
            pendingResume = true;
            if (currentActivity != null && currentActivity.get() != null) {
                if (currentActivity.get().getClass().equals(OfferDetailActivity.class)) {
                    ((OfferDetailActivity) currentActivity.get()).pauseAudio();
                } else if (currentActivity.get().getClass().equals(ContestOfferDetailActivity.class)) {
                    ((ContestOfferDetailActivity) currentActivity.get()).pausePlayback();
                } else if (currentActivity.get().getClass().equals(TourStopActivity.class)) {
                    ((TourStopActivity) currentActivity.get()).pauseAudio();
                } else if (currentActivity.get().getClass().equals(TourWelcomeEndScreen.class)) {
                    ((TourWelcomeEndScreen) currentActivity.get()).pauseAudio();
                }
            }
        }
    }

    public TourStop getSelectedTourStop() {
        return selectedTourStop;
    }

    public District getSelectedDistrict() {
        return selectedDistrict;
    }

    public ArrayList getTourGeofences() {
        return tourGeofences;
    }

    public Screen getSelectedTourScreen() {
        return selectedTourScreen;
    }

    /**
     * Order matters: the version code must be loaded before getLocationMode can use it, and
     * beaconConfigs must be loaded before initBeaconScanning, which checks it to decide whether to
     * register regions.
     */
    public void initServices() {
        loadPackageInfo();
        initDatabase();
        registerActivityLifecycleCallbacks(this);
        // Stores the application context cast to this class, which is what getInstance hands out
        // to the rest of the app.
        instance = (AppContext) getApplicationContext();
        typefaceBold = Typeface.createFromAsset(getAssets(), "opensans_bold.ttf");
        typefaceSemibold = Typeface.createFromAsset(getAssets(), "opensans_semibold.ttf");
        typefaceRegular = Typeface.createFromAsset(getAssets(), "opensans_regular.ttf");
        typefaceLight = Typeface.createFromAsset(getAssets(), "opensans_light.ttf");
        typefaceRobotoRegular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        typefaceLato = Typeface.createFromAsset(getAssets(), "lato_regular.ttf");
        typefaceRobotoBold = Typeface.createFromAsset(getAssets(), "roboto_bold.ttf");
        // Starts the push message as an empty string rather than null, so callers of
        // getPushMessage get a non-null value until one is set.
        pushMessage = "";
        lastBeacon = null;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        districtService = new DistrictService(this);
        geofenceManager = new GeofenceManager(this);
        RegionStore regionStore = new RegionStore();
        // Configs come from RegionStore at start-up; the same list can be replaced later through
        // setBeaconConfigs.
        beaconConfigs = regionStore.loadRegions();
        // districts and tourGeofences start empty, while contests and tourStops stay null until their
        // setters run.
        districts = new ArrayList<>();
        tourGeofences = new ArrayList<>();
        // Runs last because it reads beaconConfigs and may call refreshMonitoredRegions, which
        // needs the list loaded above.
        initBeaconScanning();
    }

    public boolean isContestJoined() {
        return contestJoined;
    }

    public boolean isTourMode() {
        return tourMode;
    }

}
