/*
 * Fetches nearby districts for the coordinates in a broadcast and swaps the district geofences
 * once they arrive. onReceive saves the context and, when a session exists, requestDistricts
 * starts a FetchDistrictsTask on the thread-pool executor. Its result comes back on the main
 * thread to parseDistricts, which fills the districts field and then creates geofenceRegistrar and
 * handler. It posts refreshRunnable, which reads those fields ten seconds later, so the steps must
 * run in this order: onReceive, then parse, then the runnable.
 */
package com.melleza.utils;

import app.base.AppUtils;

import app.model.District;

import app.network.ApiClient;

import app.location.GeofenceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.melleza.core.AppContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches districts near the coordinates in the broadcast extras. Ten seconds after a successful
 * parse, it stores them as districts and, outside tour mode, replaces the district geofences.
 */
public class LocationRangeUpdateReceiver extends BroadcastReceiver {

    /**
     * Kept in a field because the background task, the parse and the delayed runnable all use it
     * after onReceive has returned.
     */
    Context context;
    GeofenceManager geofenceRegistrar;
    /**
     * Replaced by a new list on each successful parse; the runnable stores whichever list is
     * current when it runs.
     */
    ArrayList districts;
    Handler handler;

    /**
     * Runs on the handler's looper, and only after a parse, since geofenceRegistrar is null until
     * then. Outside tour mode it removes the old geofences before adding the new ones, so the set
     * is replaced rather than merged. In tour mode it stores the districts and leaves the
     * geofences alone.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (geofenceRegistrar!=null){
                AppContext appContext = (AppContext) context.getApplicationContext();
                if (appContext!=null) {
                    appContext.setDistricts(districts);
                    if (!appContext.isTourMode()){
                        geofenceRegistrar.removeGeofences();
                        geofenceRegistrar.populateDistrictGeofences(districts);
                    }
                }
                // Drops any other pending post of this same runnable on this handler.
                handler.removeCallbacks(refreshRunnable);
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Saved before the async work starts, because requestDistricts and the later steps read
        // this field.
        this.context = context;
        // Districts are fetched for a logged-in user only; before any log-in there is no session.
        if (intent!=null&&intent.getExtras()!=null&&AppContext.getSession()!=null){
            Bundle bundle = intent.getExtras();
            // A missing key gives an empty string, which is sent unchanged as the request
            // parameter.
            String latitude = bundle.getString("Latitude", "");
            String longitude = bundle.getString("Longitude", "");
            requestDistricts(latitude, longitude);
        }
    }

    private void requestDistricts(String latitude, String longitude) {
        // Asks for the first page, offset 0 with a limit of 20 entries, for all districts near the
        // given point. The auth token goes in the same map as the other parameters.
        HashMap postData = new HashMap();
        postData.put("login-user-id", AppContext.getSession().getLoginUserId());
        postData.put("filter", "all");
        postData.put("latitude", latitude);
        postData.put("longitude", longitude);
        postData.put("offset", 0);
        postData.put("limit", 20);
        postData.put("location-mode", AppContext.getLocationMode(context));
        postData.put("X-Auth-Token", AppContext.getAuthToken());
        FetchDistrictsTask fetchDistrictsTask = new FetchDistrictsTask();
        // On the thread-pool executor, several broadcasts can have fetches running at the same
        // time. Each one that completes parses into the same shared fields.
        fetchDistrictsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postData);
    }

    /**
     * Expects at least one character: a status flag followed by JSON. For example, "1{...}" is
     * parsed from "{...}" after the first character is cut off.
     */
    private void parseDistricts(String jsonResult) {
        // A leading '0' marks a failed request
        if (jsonResult.charAt(0)=='0') return;
        JSONObject jsonObjDistricts = null;
        String status = null;

        try {
            jsonObjDistricts = new JSONObject(jsonResult.substring(1));
            status = jsonObjDistricts.getString("status");
            // Lower-casing the status first means "Success" and "SUCCESS" both count.
            if (status!=null && status.toLowerCase().equals("success")){
                // The list is replaced before the payload is checked. A success response without a
                // "districts" object therefore leaves an empty list here, but schedules no
                // refresh.
                districts = new ArrayList<>();
                JSONObject districtsObject = null;
                try {
                    districtsObject = jsonObjDistricts.getJSONObject("districts");
                } catch (JSONException ex1) {
                    ex1.printStackTrace();
                }

                if (districtsObject!=null){
                    JSONArray dataArray = null;
                    JSONObject jsonObj = null;
                    District district;

                    try {
                        dataArray = districtsObject.getJSONArray("data");
                    } catch (JSONException ex1) {
                        ex1.printStackTrace();
                    }

                    if (dataArray!=null) {
                        // Each element is parsed on its own, so an element that is not an object
                        // is logged and skipped while the rest are still read.
                        for (int i = 0; i < dataArray.length(); i++) {
                            try {
                                jsonObj = dataArray.getJSONObject(i);
                            } catch (JSONException ex1) {
                                ex1.printStackTrace();
                                jsonObj = null;
                            }

                            if (jsonObj!=null) {
                                //get district information
                                district = new District();

                                // isNull is true both for a missing key and for JSON null, and
                                // either gives 0 or "". A value of the wrong type throws, and the
                                // fields after it keep their defaults, but the district is still
                                // added.
                                try {
                                    district.setDistrictId(jsonObj.isNull("district_id") ? 0 : jsonObj.getInt("district_id"));
                                    district.setDistrictName(jsonObj.isNull("district_name") ? "" : jsonObj.getString("district_name"));
                                    district.setDescription(jsonObj.isNull("district_description") ? "" : jsonObj.getString("district_description"));
                                    district.setLogo(jsonObj.isNull("district_logo") ? "" : jsonObj.getString("district_logo"));
                                    district.setWelcomeMessage(jsonObj.isNull("welcome_message") ? "" : jsonObj.getString("welcome_message"));
                                    district.setState(jsonObj.isNull("state") ? "" : jsonObj.getString("state"));
                                    district.setTotalVisits(jsonObj.isNull("total_visits") ? 0 : jsonObj.getInt("total_visits"));
                                    district.setPropertyCount(jsonObj.isNull("property_count") ? 0 : jsonObj.getInt("property_count"));
                                    district.setPromoCount(jsonObj.isNull("promo_count") ? 0 : jsonObj.getInt("promo_count"));
                                    district.setTotalLikes(jsonObj.isNull("total_likes") ? 0 : jsonObj.getInt("total_likes"));
                                } catch (JSONException ex1) {
                                    ex1.printStackTrace();
                                }

                                JSONObject jsonObjLocation = null;
                                try {
                                    // The latitude, longitude and radius under location_details
                                    // are stored as strings. If that object is missing, the
                                    // district is added without them.
                                    jsonObjLocation = jsonObj.getJSONObject("location_details");
                                } catch (JSONException ex1) {
                                    ex1.printStackTrace();
                                }

                                if (jsonObjLocation != null) {
                                    try {
                                        district.setLatitude(jsonObjLocation.isNull("latitude") ? "" : jsonObjLocation.getString("latitude"));
                                        district.setLongitude(jsonObjLocation.isNull("longitude") ? "" : jsonObjLocation.getString("longitude"));
                                        district.setRadius(jsonObjLocation.isNull("radius") ? "" : jsonObjLocation.getString("radius"));
                                    } catch (JSONException ex1) {
                                        ex1.printStackTrace();
                                    }
                                }

                                districts.add(district);
                            }
                        }

                        // An empty data array still schedules the refresh, which then stores an
                        // empty district list.
                        geofenceRegistrar = new GeofenceManager(context);
                        // new Handler() binds to the looper of the calling thread. Here that is
                        // the main thread, because parseDistricts is reached from onPostExecute.
                        // The refresh fires after 10000 ms.
                        handler = new Handler();
                        handler.postDelayed(refreshRunnable, 10000);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A raw AsyncTask, so both the parameters and the result go through Object and are cast back.
     */
    private class FetchDistrictsTask extends AsyncTask {
        @Override
        protected String doInBackground(Object... params) {
            ApiClient apiClient = new ApiClient("https://districts.example/api/v3/district");
            // Sends a GET with the map that requestDistricts built, passed as the first execute
            // argument.
            return apiClient.sendGet((HashMap) params[0], 1);
        }

        @Override
        protected void onPostExecute(Object ob) {
            // Called on the main thread once doInBackground returns.
            handleResult((String) ob);
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            // The full response is logged before it is parsed.
            AppUtils.logLongMessage(result);
            parseDistricts(result);
        }
    }
}
