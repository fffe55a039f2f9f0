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

public class AppContext extends Application implements Application.ActivityLifecycleCallbacks, BootstrapNotifier {
    public static String appVersionName;
    public static int appVersionCode;
    public static String deviceId;
    public static String osVersion;
    public static String deviceModel;
    public static String locationModeLabel;
    public static Location lastLocation;
    public static boolean isForeground = false;
    public static WeakReference<Activity> currentActivity;
    public static int retryCount = 0;
    public static int maxRetries;
    public static String defaultLabel;
    public static Typeface typefaceBold;
    public static Typeface typefaceSemibold;
    public static Typeface typefaceRegular;
    public static Typeface typefaceLight;
    public static Typeface typefaceRobotoRegular;
    public static Typeface typefaceLato;
    public static Typeface typefaceRobotoBold;
    public static org.altbeacon.beacon.Beacon lastBeacon;
    private static UserProfile session;
    private static String userId;
    private static String sessionToken;
    private static String accountId;
    private static AppContext instance;
    private RegionBootstrap regionMonitor;
    private BeaconManager beaconManager;
    private ArrayList beaconConfigs;
    private ArrayList offers;
    private ArrayList favorites;
    private ArrayList contests;
    private ArrayList tourStops;
    private District offerCallback;
    private Property offerFilter;
    private Tour offerRules;
    private TourStop offerListener;
    private Screen tourListener;
    private boolean debugMode;
    private boolean testMode;
    public DistrictService analytics;
    public GeofenceManager paymentProvider;
    private boolean pendingResume;
    public static SQLiteDatabase database;
    public static LruCache<String, Bitmap> bitmapCache;

    private void loadPackageInfo() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The early return leaves osVersion, deviceId and deviceModel null, and appVersionCode
            // at 0.
            return;
        }
        osVersion = Build.VERSION.RELEASE;
        deviceId = InstallationId.getInstallationId(this);
        deviceModel = getDeviceName();
    }

    public static void setSessionToken(String sessionToken) {
        AppContext.sessionToken = sessionToken;
    }

    public static void setAccountId(String accountId) {
        AppContext.accountId = accountId;
    }

    public static void setUserId(String userId) {
        AppContext.userId = userId;
    }

    public static void setSession(UserProfile session) {
        AppContext.session = session;
    }

    /**
     * Sends the beacon's UUID, major and minor; the request body is logged before the upload
     * starts.
     */
    private void reportBeacon(org.altbeacon.beacon.Beacon beacon, String token) {
        HashMap params = new HashMap<String, String>();
        params.put("action", "update_beacon_detection");
        // UUID, major and minor must be non-null here, or toString throws before anything is sent.
        params.put("beacon_uuid", beacon.getId1().toString());
        params.put("major", beacon.getId2().toString());
        params.put("minor", beacon.getId3().toString());
        AppUtils.logLongMessage(new JSONObject(params).toString());
        BeaconUploadTask uploadTask = new BeaconUploadTask(params, token);
        // The thread pool executor lets uploads run in parallel instead of queueing behind other
        // tasks on the serial default executor.
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static AppContext getInstance() {
        return instance;
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: "Google" and "Pixel 7" give "Google Pixel 7", while a model
        // that already starts with the maker is used as is. The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static String getSessionToken() {
        return sessionToken;
    }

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
            // Appends the version code, e.g. high accuracy on version code 42 gives
            // "LOCATION_MODE_HIGH_ACCURACY_42". Any unlisted mode value stays LOCATION_MODE_OFF
            // with the suffix.
            locationMode = locationMode + "_" + appVersionCode;
            return locationMode;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            // Unlike the normal path, this fallback carries no version suffix.
            return "LOCATION_MODE_OFF";
        }
    }

    public static String getAccountId() {
        return accountId;
    }

    public static String getAuthToken() {
        return userId;
    }

    public static UserProfile getSession() {
        return session;
    }

    private void initBeaconScanning() {
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // iBeacon advertisement layout
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Scans for 5 s, then waits 20 s, so each 25 s cycle listens about a fifth of the time.
        beaconManager.setBackgroundBetweenScanPeriod(20000L);
        beaconManager.setBackgroundScanPeriod(5000L);
        // Regions are only registered when at least one beacon config was loaded.
        if (beaconConfigs != null && beaconConfigs.size() > 0) {
            refreshMonitoredRegions();
        }
        new BackgroundPowerSaver(this);
    }

    private void initDatabase() {
        DatabaseHolder databaseHolder = new DatabaseHolder(this);
        databaseHolder.openDatabase();
        database = databaseHolder.getDatabase();
    }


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
        Identifier parsedRegion;
        // Requires beaconConfigs to be non-null; initBeaconScanning checks this before calling,
        // other callers must do the same.
        for (int i = 0; i < beaconConfigs.size(); i++) {
            beaconConfig = (Beacon) beaconConfigs.get(i);
            parsedRegion = null;
            try {
                parsedRegion = Identifier.parse(beaconConfig.getUuid());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (parsedRegion != null) {
                // The number comes from the position in the configured list, not from the count of
                // parsed regions, so a config whose UUID fails to parse leaves a gap: if the
                // second of three fails, the ids are MellezaBeacon_1 and MellezaBeacon_3.
                monitoredRegion = new Region("MellezaBeacon_" + (i + 1), parsedRegion, null, null);
                updatedRegions.add(monitoredRegion);
                AppUtils.logLongMessage("Beacon: Monitoring Regions: " + monitoredRegion.getUniqueId());
            }
        }
        // With no parsable config, every region was stopped above and nothing is restarted, and
        // lastBeacon keeps its old value.
        if (updatedRegions.size() > 0) {
            // Clearing the last reported beacon makes the first sighting after a refresh report
            // again, even if it is the same beacon.
            lastBeacon = null;
            // The first refresh hands the regions to a new RegionBootstrap; later refreshes start
            // monitoring on the manager directly.
            if (regionMonitor == null) {
                regionMonitor = new RegionBootstrap(this, updatedRegions);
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

    public void setBeaconConfigs(ArrayList beaconConfigs) {
        this.beaconConfigs = beaconConfigs;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setContests(ArrayList contests) {
        this.contests = contests;
    }

    public void setOffers(ArrayList offers) {
        this.offers = offers;
    }

    public void setTourStops(ArrayList tourStops) {
        this.tourStops = tourStops;
    }

    public void setOfferFilter(Property offerFilter) {
        this.offerFilter = offerFilter;
    }

    public void setOfferRules(Tour offerRules) {
        this.offerRules = offerRules;
    }

    public void setOfferListener(TourStop offerListener) {
        this.offerListener = offerListener;
    }

    public void setOfferCallback(District offerCallback) {
        this.offerCallback = offerCallback;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setTourListener(Screen tourListener) {
        this.tourListener = tourListener;
    }

    /**
     * Posts one beacon detection with the given token and logs the server reply once the task
     * finishes.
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
            // logResult calls the base onPostExecute itself; onPostExecute only casts the result
            // to a String and delegates here.
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
        }

        @Override
        protected void onPostExecute(Object o) {
            logResult((String) o);
        }
    }

    @Override
    public void didExitRegion(Region region) {
        AppUtils.logLongMessage("Beacon: Region Exit: " + region.getUniqueId());
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        if (state == 1) {
            AppUtils.logLongMessage("Beacon: State start: " + region.getUniqueId());
            try {
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (state == 0) {
            AppUtils.logLongMessage("Beacon: Beacons state stops: " + region.getUniqueId());
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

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
                if (beacons.size() > 0) {
                    org.altbeacon.beacon.Beacon firstBeacon = (org.altbeacon.beacon.Beacon) beacons.iterator().next();
                    AppUtils.logLongMessage("Id1: " + firstBeacon.getId1() + "\nId2: " + firstBeacon.getId2() + "\nId3: " + firstBeacon.getId3() + "\nDistance:" + firstBeacon.getDistance() + "\nRssi:" + firstBeacon.getRssi() + "\nTxPower:" + firstBeacon.getTxPower() + "\nBluetooth name:" + firstBeacon.getBluetoothName());
                    // Report only when a different beacon than the last reported one is seen
                    if (lastBeacon == null || !(lastBeacon.getId1().equals(firstBeacon.getId1()) && lastBeacon.getId2().equals(firstBeacon.getId2()) && lastBeacon.getId3().equals(firstBeacon.getId3()))) {
                        lastBeacon = firstBeacon;
                        SharedPreferences sharedPref = getSharedPreferences("melleza_preferences", Context.MODE_PRIVATE);
                        // With no stored login token the upload goes out with an empty token.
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

    public ArrayList getOffers() {
        return offers;
    }


    public ArrayList getTourStops() {
        return tourStops;
    }

    public Property getOfferFilter() {
        return offerFilter;
    }

    public Tour getOfferRules() {
        return offerRules;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppUtils.logLongMessage("onActivityCreated " + activity.getClass().toString());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppUtils.logLongMessage("onActivityDestroyed " + activity.getClass().toString());
        // Clears the reference only when the destroyed activity is the tracked one, so a screen
        // started later is kept. Assumes the tracked activity is a BaseActivity; any other class
        // fails the cast.
        if (currentActivity != null && currentActivity.get() != null && ((BaseActivity) currentActivity.get()).equals(activity)) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppUtils.logLongMessage("onActivityPaused " + activity.getClass().toString());
        // Cleared on every pause and set on every resume, so it is briefly false while switching
        // between screens.
        isForeground = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppUtils.logLongMessage("onActivityResumed " + activity.getClass().toString());
        isForeground = true;
        // Set by onTrimMemory when the UI was hidden; consumed once, so media resumes only after
        // such a pause.
        if (pendingResume) {
            pendingResume = false;
            if (currentActivity != null && currentActivity.get() != null) {
                // Matches the exact class, so subclasses of these screens are neither paused nor
                // resumed.
                if (((Activity) currentActivity.get()).getClass().equals(OfferDetailActivity.class)) {
                    ((OfferDetailActivity) currentActivity.get()).resumeAudio();
                } else if (((Activity) currentActivity.get()).getClass().equals(ContestOfferDetailActivity.class)) {
                    ((ContestOfferDetailActivity) currentActivity.get()).resumePlayback();
                } else if (((Activity) currentActivity.get()).getClass().equals(TourStopActivity.class)) {
                    ((TourStopActivity) currentActivity.get()).resumeAudio();
                } else if (((Activity) currentActivity.get()).getClass().equals(TourWelcomeEndScreen.class)) {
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
        // Started fires before resumed, so onActivityResumed sees the screen being resumed. The
        // weak reference does not keep a finished screen in memory.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AppUtils.logLongMessage("onActivityStopped " + activity.getClass().toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the cache is built, so bitmapCache is still null throughout initServices.
        initServices();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        // A quarter of the app's memory class, in bytes
        int cacheSize = 1024 * 1024 * memClass / 4;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measured in bytes to match the byte-based cache size.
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
                if (((Activity) currentActivity.get()).getClass().equals(OfferDetailActivity.class)) {
                    ((OfferDetailActivity) currentActivity.get()).pauseAudio();
                } else if (((Activity) currentActivity.get()).getClass().equals(ContestOfferDetailActivity.class)) {
                    ((ContestOfferDetailActivity) currentActivity.get()).pausePlayback();
                } else if (((Activity) currentActivity.get()).getClass().equals(TourStopActivity.class)) {
                    ((TourStopActivity) currentActivity.get()).pauseAudio();
                } else if (((Activity) currentActivity.get()).getClass().equals(TourWelcomeEndScreen.class)) {
                    ((TourWelcomeEndScreen) currentActivity.get()).pauseAudio();
                }
            }
        }
    }

    public TourStop getOfferListener() {
        return offerListener;
    }

    public District getOfferCallback() {
        return offerCallback;
    }

    public ArrayList getFavorites() {
        return favorites;
    }

    public Screen getTourListener() {
        return tourListener;
    }

    public void initServices() {
        // Order matters: package info sets appVersionCode used by getLocationMode, and
        // beaconConfigs must be loaded before initBeaconScanning reads them.
        loadPackageInfo();
        initDatabase();
        registerActivityLifecycleCallbacks(this);
        // getInstance returns null until this line has run.
        instance = (AppContext) getApplicationContext();
        typefaceBold = Typeface.createFromAsset(getAssets(), "opensans_bold.ttf");
        typefaceSemibold = Typeface.createFromAsset(getAssets(), "opensans_semibold.ttf");
        typefaceRegular = Typeface.createFromAsset(getAssets(), "opensans_regular.ttf");
        typefaceLight = Typeface.createFromAsset(getAssets(), "opensans_light.ttf");
        typefaceRobotoRegular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        typefaceLato = Typeface.createFromAsset(getAssets(), "lato_regular.ttf");
        typefaceRobotoBold = Typeface.createFromAsset(getAssets(), "roboto_bold.ttf");
        accountId = "";
        lastBeacon = null;
        retryCount = getResources().getDisplayMetrics().widthPixels;
        maxRetries = getResources().getDisplayMetrics().heightPixels;
        analytics = new DistrictService(this);
        paymentProvider = new GeofenceManager(this);
        RegionStore regionStore = new RegionStore();
        beaconConfigs = regionStore.loadRegions();
        // offers and favorites start empty, while contests and tourStops stay null until their
        // setters run.
        offers = new ArrayList<>();
        favorites = new ArrayList<>();
        initBeaconScanning();
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

}
