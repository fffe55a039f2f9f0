/*
 * Fetches a full tour from the server on a background thread and builds a Tour with its images,
 * stops, geofences, starting point and welcome and completion screens for the hosting activity.
 * fetchTour puts the user id and auth token into the parameters and starts FetchTourTask on the
 * thread pool. doInBackground performs the GET, and onPostExecute logs the reply and passes it to
 * parseResponse on the main thread. Each optional part of the reply is parsed in its own try
 * blocks, so a bad part is skipped while the rest of the tour is still delivered through
 * onTourLoaded. Transport and server failures go to onError instead.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.base.AppUtils;
import app.model.Tour;
import app.network.ApiClient;
import com.melleza.core.AppContext;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TourDetailsFragment extends androidx.fragment.app.Fragment {
    /**
     * Set in onAttach and cleared in onDetach. Every delivery checks for null, so a result that arrives after
     * onDetach is dropped instead of delivered.
     */
    private TourCallbacks callbacks;

    private class FetchTourTask extends AsyncTask {

        private int tourId;
        /**
         * Filled by fetchTour with the user id and auth token, and handed unchanged to the GET.
         */
        HashMap params;

        FetchTourTask(int tourId, HashMap params) {
            this.tourId = tourId;
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... objects) {
            ApiClient apiClient = new ApiClient("https://tours.example/api/v3/tour/" + tourId);
            return apiClient.sendGet(this.params, 1);
        }

        private void parseResponse(String response) {
            // A leading '0' marks a failure carried as plain text after that character. It is
            // reported with sessionExpired false.
            if (response.charAt(0) == '0') {
                // error occurred
                String message = response.substring(1);
                if (callbacks != null) {
                    callbacks.onError(false, message);
                }
            } else {
                // server replied; the JSON payload follows the first character
                String status = null;
                JSONObject jsonResponse = null;

                try {
                    // Invalid JSON leaves both jsonResponse and status null. A parsed body without
                    // "status" keeps jsonResponse, so its message can still reach onError below.
                    jsonResponse = new JSONObject(response.substring(1));
                    status = jsonResponse.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Success is matched ignoring case, so "Success" passes, while the session check
                // below needs "not_authenticated" exactly.
                if (status != null && status.toLowerCase().equals("success")) {
                    JSONObject details = null;
                    try {
                        // jsonResponse cannot be null here, since status is only set after it
                        // parsed.
                        details = jsonResponse.getJSONObject("details");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Tour tour = null;
                    // Without a readable "details" object, tour stays null and onTourLoaded is
                    // still called with that null.
                    if (details != null) {
                        tour = new Tour();
                        try {
                            // Null or missing keys get defaults: -1 for the id and empty text for
                            // the strings. For example, {"tour_id":12,"name":null} yields id 12
                            // and name "".
                            tour.setTourId(details.isNull("tour_id") ? -1 : details.getInt("tour_id"));
                            tour.setName(details.isNull("name") ? "" : details.getString("name"));
                            tour.setDescription(details.isNull("description") ? "" : details.getString("description"));
                            tour.setDetailsUrl(details.isNull("details_url") ? "" : details.getString("details_url"));

                            // Image URLs are appended in array order. An exception partway through
                            // keeps those already added.
                            if (details.has("tour_images")) {
                                JSONArray tourImages = details.getJSONArray("tour_images");
                                if (tourImages != null && tourImages.length() > 0) {
                                    for (int i = 0; i < tourImages.length(); i++) {
                                        tour.getTourImages().add(tourImages.getString(i));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Each stop is built with the same defaults StopFragment uses: -1 for the
                        // id, "0" for the number and empty text for the rest. Stops keep the order
                        // of the array.
                        if (details.has("tour_stops")) {
                            JSONArray tourStops = null;
                            try {
                                tourStops = details.getJSONArray("tour_stops");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A missing, unreadable or empty array leaves the tour with no stops
                            // from this reply.
                            if (tourStops != null && tourStops.length() > 0) {
                                for (int i = 0; i < tourStops.length(); i++) {
                                    JSONObject stopObject = null;
                                    try {
                                        stopObject = tourStops.getJSONObject(i);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // An element that is not an object is skipped. The stop list
                                    // can then be shorter than the array: three elements with a
                                    // bad middle one give two stops.
                                    if (stopObject != null) {
                                        Tour.TourStop stop = new Tour.TourStop();
                                        try {
                                            stop.setStopId(stopObject.isNull("stop_id") ? -1 : stopObject.getInt("stop_id"));
                                            stop.setStopNumber(stopObject.isNull("stop_number") ? "0" : stopObject.getString("stop_number"));
                                            stop.setStopName(stopObject.isNull("stop_name") ? "" : stopObject.getString("stop_name"));
                                            stop.setDescription(stopObject.isNull("description") ? "" : stopObject.getString("description"));
                                            stop.setDetailsUrl(stopObject.isNull("details_url") ? "" : stopObject.getString("details_url"));
                                            stop.setLatitude(stopObject.isNull("latitude") ? "" : stopObject.getString("latitude"));
                                            stop.setLongitude(stopObject.isNull("longitude") ? "" : stopObject.getString("longitude"));
                                            stop.setAudio(stopObject.isNull("audio") ? "" : stopObject.getString("audio"));
                                            stop.setVideoUrl(stopObject.isNull("video_url") ? "" : stopObject.getString("video_url"));

                                            // Per-stop images follow the same rule as tour images:
                                            // array order, and entries added before an exception
                                            // are kept.
                                            if (stopObject.has("stop_images")) {
                                                JSONArray stopImages = stopObject.getJSONArray("stop_images");
                                                if (stopImages != null && stopImages.length() > 0) {
                                                    for (int j = 0; j < stopImages.length(); j++) {
                                                        stop.getStopImages().add(stopImages.getString(j));
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Added even when a field above failed, so a stop may be
                                        // only partly filled rather than dropped.
                                        tour.getStops().add(stop);
                                    }
                                }
                            }
                        }

                        // Geofence coordinates, radius and id are all kept as text, with empty
                        // text for null or missing keys.
                        if (details.has("geofence_list")) {
                            JSONArray geofences = null;
                            try {
                                geofences = details.getJSONArray("geofence_list");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (geofences != null && geofences.length() > 0) {
                                for (int i = 0; i < geofences.length(); i++) {
                                    JSONObject geofenceObject = null;
                                    try {
                                        geofenceObject = geofences.getJSONObject(i);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // An element that is not an object is skipped, like stops.
                                    if (geofenceObject != null) {
                                        Tour.Geofence geofence = new Tour.Geofence();
                                        try {
                                            geofence.setLatitude(geofenceObject.isNull("latitude") ? "" : geofenceObject.getString("latitude"));
                                            geofence.setLongitude(geofenceObject.isNull("longitude") ? "" : geofenceObject.getString("longitude"));
                                            geofence.setRadius(geofenceObject.isNull("radius") ? "" : geofenceObject.getString("radius"));
                                            geofence.setId(geofenceObject.isNull("id") ? "" : geofenceObject.getString("id"));

                                            // Added inside the try, so a geofence whose fields
                                            // fail to read is left out entirely, unlike a stop.
                                            // Two good entries around one bad one give two
                                            // geofences.
                                            tour.getGeofences().add(geofence);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        // Optional. When the key is absent or unreadable, setStartingPoint is
                        // never called and the tour keeps whatever starting point Tour gives it on
                        // construction.
                        if (details.has("starting_point")) {
                            JSONObject startingPointObject = null;
                            try {
                                startingPointObject = details.getJSONObject("starting_point");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (startingPointObject != null) {
                                try {
                                    // Latitude and longitude stay text and default to empty when
                                    // null or missing. The point is set only if both reads
                                    // succeed.
                                    Tour.StartingPoint startingPoint = new Tour.StartingPoint();

                                    startingPoint.setLatitude(startingPointObject.isNull("latitude") ? "" : startingPointObject.getString("latitude"));
                                    startingPoint.setLongitude(startingPointObject.isNull("longitude") ? "" : startingPointObject.getString("longitude"));

                                    tour.setStartingPoint(startingPoint);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Optional screen. It is set only when all four fields read without error,
                        // and each field defaults to empty text when null or missing.
                        if (details.has("welcome_screen")) {
                            JSONObject welcomeScreenObject = null;
                            try {
                                welcomeScreenObject = details.getJSONObject("welcome_screen");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (welcomeScreenObject != null) {
                                try {
                                    Tour.Screen welcomeScreen = new Tour.Screen();
                                    welcomeScreen.setImageUrl(welcomeScreenObject.isNull("image_url") ? "" : welcomeScreenObject.getString("image_url"));
                                    welcomeScreen.setDetailsUrl(welcomeScreenObject.isNull("details_url") ? "" : welcomeScreenObject.getString("details_url"));
                                    welcomeScreen.setAudio(welcomeScreenObject.isNull("audio") ? "" : welcomeScreenObject.getString("audio"));
                                    welcomeScreen.setVideoUrl(welcomeScreenObject.isNull("video_url") ? "" : welcomeScreenObject.getString("video_url"));

                                    tour.setWelcomeScreen(welcomeScreen);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Parsed like the welcome screen: in its own try blocks, so a failure here
                        // does not undo anything set earlier.
                        if (details.has("completion_screen")) {
                            JSONObject completionScreenObject = null;
                            try {
                                completionScreenObject = details.getJSONObject("completion_screen");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (completionScreenObject != null) {
                                try {
                                    Tour.Screen completionScreen = new Tour.Screen();
                                    completionScreen.setImageUrl(completionScreenObject.isNull("image_url") ? "" : completionScreenObject.getString("image_url"));
                                    completionScreen.setDetailsUrl(completionScreenObject.isNull("details_url") ? "" : completionScreenObject.getString("details_url"));
                                    completionScreen.setAudio(completionScreenObject.isNull("audio") ? "" : completionScreenObject.getString("audio"));
                                    completionScreen.setVideoUrl(completionScreenObject.isNull("video_url") ? "" : completionScreenObject.getString("video_url"));

                                    tour.setCompletionScreen(completionScreen);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Delivered even when details was missing, in which case tour is null.
                    if (callbacks != null) {
                        callbacks.onTourLoaded(tour);
                    }
                } else {
                    // not success
                    boolean sessionExpired = (status != null && status.equals("not_authenticated"));
                    // The fallback stays when the body did not parse or its "message" is null or
                    // missing. For example, {"status":"not_authenticated"} gives onError(true,
                    // "Invalid response from server").
                    String errorMessage = "Invalid response from server";
                    if (jsonResponse != null) {
                        try {
                            if (!jsonResponse.isNull("message")) {
                                errorMessage = jsonResponse.getString("message");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (callbacks != null) {
                        callbacks.onError(sessionExpired, errorMessage);
                    }
                }
            }
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);

            AppUtils.logLongMessage(result);

            parseResponse(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }

    public void fetchTour(int tourId) {
        HashMap params = new HashMap();
        // Both values are read on the calling thread when the fetch starts.
        params.put("login-user-id", AppContext.getSession().getUserId());
        params.put("X-Auth-Token", AppContext.getAuthToken());

        // The thread pool allows overlapping fetches, so with two tour ids in flight the results
        // can arrive in either order.
        new FetchTourTask(tourId, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface TourCallbacks {

        void onTourLoaded(Tour tour);
        
        void onError(boolean sessionExpired, String message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws on attach, so an activity lacking the interface fails at once rather than when a
        // reply arrives.
        if (!(context instanceof TourCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }

        callbacks = (TourCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and a running task that refers to it, across configuration changes.
        // onAttach then rebinds callbacks to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After this, replies still in flight find callbacks null and are dropped.
        callbacks = null;
    }
}
