/*
 * Periodically asks a remote API for districts near the device's current coordinates and stores
 * the parsed list in the application context. startRefresh schedules refreshTask on a static
 * main-looper Handler; each run calls fetchDistricts and re-posts itself a day later, and
 * stopRefresh removes the pending run. fetchDistricts builds the request from AppContext's static
 * location, session and token, then starts a DistrictFetchTask whose background GET result returns
 * on the main thread to deliverResult, which logs it and calls parseDistricts. Parsing replaces
 * the stored districts and, outside tour mode, rebuilds geofences five seconds later.
 */
package com.melleza.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import app.base.AppUtils;
import app.location.GeofenceManager;
import app.network.ApiClient;

import com.melleza.core.AppContext;

import app.model.District;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the district list on a daily timer and publishes the parsed results to the application
 * context as districts.
 */
public class DistrictService extends Service {
    /**
     * Used for the application context cast, the location mode parameter and the GeofenceManager.
     */
    private Context context;

    public DistrictService(Context context) {
        this.context = context;
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * fetchDistricts only starts the async task and returns, so the next run is scheduled 24 hours
     * after this one regardless of whether the fetch succeeds.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            fetchDistricts();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
            handler.postDelayed(this, 24 * 60 * 60 * 1000);
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class and is
     * shared by all instances; removeCallbacks matches by Runnable, so stopRefresh only cancels
     * this instance's refreshTask.
     */
    private static Handler handler = new Handler();

    /**
     * Expects a non-null, non-empty result whose first character is a flag and whose remainder is
     * JSON.
     */
    private void parseDistricts(String result) {

        if (result.charAt(0) == '0') {
            // skip responses flagged with a leading '0'
            return;
        }

        JSONObject jsonResponse = null;
        String status = null;

        try {
            // The flag character is dropped before parsing, e.g. "1{...}" parses "{...}"; a parse
            // failure leaves status null and the method ends with no change.
            jsonResponse = new JSONObject(result.substring(1));
            status = jsonResponse.getString("status");
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        // The comparison lowercases status first, so "Success" and "SUCCESS" are accepted too.
        if (status != null && status.toLowerCase().equals("success")) {

            ArrayList<District> districtList = new ArrayList<>();

            JSONObject jsonDistricts = null;
            try {
                // jsonResponse is non-null here because status could only be set after it parsed.
                jsonDistricts = jsonResponse.getJSONObject("districts");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonDistricts != null) {
                JSONArray jsonDistrictList = null;
                try {
                    jsonDistrictList = jsonDistricts.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonDistrictList != null) {

                    for (int i = 0; i < jsonDistrictList.length(); i++) {

                        JSONObject jsonDistrict = null;
                        try {
                            jsonDistrict = jsonDistrictList.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (jsonDistrict != null) {

                            District district = new District();

                            try {
                                // isNull is true for a missing key or a JSON null, which gives 0
                                // or ""; a value of the wrong type, such as a non-numeric
                                // district_id, throws and skips the setters after it, yet the
                                // partly filled district is still added.
                                district.setDistrictId(jsonDistrict.isNull("district_id") ? 0 : jsonDistrict.getInt("district_id"));
                                district.setDistrictName(jsonDistrict.isNull("district_name") ? "" : jsonDistrict.getString("district_name"));
                                district.setDistrictDescription(jsonDistrict.isNull("district_description") ? "" : jsonDistrict.getString("district_description"));
                                district.setDistrictLogo(jsonDistrict.isNull("district_logo") ? "" : jsonDistrict.getString("district_logo"));
                                district.setWelcomeMessage(jsonDistrict.isNull("welcome_message") ? "" : jsonDistrict.getString("welcome_message"));
                                district.setState(jsonDistrict.isNull("state") ? "" : jsonDistrict.getString("state"));
                                district.setTotalVisits(jsonDistrict.isNull("total_visits") ? 0 : jsonDistrict.getInt("total_visits"));
                                district.setPropertyCount(jsonDistrict.isNull("property_count") ? 0 : jsonDistrict.getInt("property_count"));
                                district.setPromoCount(jsonDistrict.isNull("promo_count") ? 0 : jsonDistrict.getInt("promo_count"));
                                district.setTotalLikes(jsonDistrict.isNull("total_likes") ? 0 : jsonDistrict.getInt("total_likes"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Location info
                            JSONObject jsonLocation = null;
                            try {
                                // A missing location_details object leaves latitude, longitude and
                                // radius unset on the district.
                                jsonLocation = jsonDistrict.getJSONObject("location_details");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (jsonLocation != null) {
                                try {
                                    // Coordinates and radius are kept as strings, not parsed to
                                    // numbers.
                                    district.setLatitude(jsonLocation.isNull("latitude") ? "" : jsonLocation.getString("latitude"));
                                    district.setLongitude(jsonLocation.isNull("longitude") ? "" : jsonLocation.getString("longitude"));
                                    district.setRadius(jsonLocation.isNull("radius") ? "" : jsonLocation.getString("radius"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Added even when some fields failed to parse, so list order and size
                            // follow the data array's valid objects.
                            districtList.add(district);
                        }
                    }

                    // Runs even when no district parsed, so an empty data array replaces the
                    // stored districts with an empty list.
                    GeofenceManager geofenceManager = new GeofenceManager(context);
                    // getApplicationContext must return an AppContext, otherwise the cast throws
                    // ClassCastException.
                    final AppContext appContext = (AppContext) this.context.getApplicationContext();
                    if (appContext != null) {
                        appContext.setDistricts(districtList);
                        if (!appContext.isTourMode()) {
                            // Geofences are built 5 s later from whatever districts are stored then,
                            // which need not be this list. This step is skipped in tour mode.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    geofenceManager.populateDistrictGeofences(appContext.getDistricts());
                                }
                            }, 5000);
                        }
                    }
                }
            }
        }

    }

    private void fetchDistricts() {

        // Both coordinates must be non-empty or no request is sent. They are parsed as latitude and
        // longitude, and non-numeric text throws NumberFormatException.
        if (AppContext.currentLatitude != null && !AppContext.currentLatitude.isEmpty() &&
                AppContext.currentLongitude != null && !AppContext.currentLongitude.isEmpty()) {

            AppUtils.logLongMessage("Location:" + AppContext.currentLatitude + ", " + AppContext.currentLongitude);

            HashMap<String, Object> params = new HashMap<>();
            params.put("login-user-id", AppContext.getSession().getLoginUserId());
            params.put("filter", "all");
            // Double.valueOf turns the stored text into numbers, e.g. "12.5" becomes 12.5.
            params.put("latitude", Double.valueOf(AppContext.currentLatitude));
            params.put("longitude", Double.valueOf(AppContext.currentLongitude));
            params.put("location-mode", AppContext.getLocationMode(context));
            // Paging values are constant, so every fetch sends offset 0 and limit 20 and no later
            // page is requested here.
            params.put("offset", 0);
            params.put("limit", 20);
            params.put("X-Auth-Token", AppContext.getAuthToken());
            // The thread-pool executor lets overlapping fetches run in parallel, and whichever
            // finishes last sets the districts.
            new DistrictFetchTask(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The first fetch happens a full day after this call, not immediately.
     */
    public void startRefresh() {
        handler.postDelayed(refreshTask, 24 * 60 * 60 * 1000);
    }

    public void stopRefresh() {
        // Only the pending timer run is removed; a fetch already in flight still completes and
        // stores its districts.
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Uses the raw AsyncTask type, so doInBackground returns a String as Object and onPostExecute
     * casts it back.
     */
    private class DistrictFetchTask extends AsyncTask {

        private HashMap params = null;

        DistrictFetchTask(HashMap params) {
            super();
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... args) {
            ApiClient client = new ApiClient("https://districts.example/api/v3/district");
            // Runs off the main thread; the String it returns is what onPostExecute receives.
            return client.sendGet(params, 1);
        }

        protected void deliverResult(String result) {

            // AsyncTask's base onPostExecute has an empty body, so this call adds no behavior.
            super.onPostExecute(result);

            AppUtils.logLongMessage(result);

            parseDistricts(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so parseDistricts and the Handler it creates there run on
            // the main looper.
            deliverResult((String) result);
        }
    }

}
