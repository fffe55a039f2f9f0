/*
 * Loads the tour list from the tours API on a background thread and turns the JSON reply into Tour
 * objects for the host's TourCallbacks. fetchTours starts a TourTask. Its onPostExecute logs the
 * reply and calls parseTours, which lives inside the task and reaches the fragment's callbacks
 * field directly. Each tour is built from its basic fields, images, stops, geofences, starting
 * point and welcome screen. Each of these sections is read in its own try, so one bad section does
 * not discard the rest. Errors, including a '0'-flagged reply, go to onTourError, and nothing is
 * delivered while no host is attached.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.AppUtils;
import app.model.Tour;
import app.network.ApiClient;

public class TourListFragment extends Fragment {

    /**
     * Assigned in onAttach and nulled in onDetach; every delivery in parseTours checks it first.
     */
    private TourCallbacks callbacks;

    /**
     * Unlike the other fetch methods in this package, the parameters are not logged before the
     * request starts.
     */
    public void fetchTours(HashMap params) {
        new TourTask(params)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The request parameters live in this field because the task is executed without arguments,
     * leaving doInBackground's varargs empty.
     */
    private class TourTask extends AsyncTask {

        private HashMap params;

        TourTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... params) {

            ApiClient client = new ApiClient("https://tours.example/api/v3/tour");
            return client.sendGet(this.params, 1);
        }

        @Override
        protected void onPostExecute(Object res) {

            String response = (String) res;

            super.onPostExecute(response);

            AppUtils.logLongMessage(response);

            parseTours(response);
        }


        /**
         * Expects a reply whose first character is a flag. '0' marks a failed request and is
         * followed by its error text; any other character is followed by the JSON body.
         */
        private void parseTours(String response) {

            if (response.charAt(0) == '0') {
                response = response.substring(1);
                if (callbacks != null)
                    callbacks.onTourError(false, response);
                return;
            }

            JSONObject root = null;

            String status = null;
            // Read in the same try as status. A missing status skips this read, while a
            // non-numeric total_count leaves this at 0 but keeps the status already read.
            int totalCount = 0;
            try {
                root = new JSONObject(response.substring(1));
                status = root.getString("status");
                totalCount = root.isNull("total_count") ?
                        0 : root.getInt("total_count");
            } catch (JSONException error) {
                error.printStackTrace();
            }

            String msg = "Invalid response from server";
            boolean notAuth = false;

            // Matched case-insensitively; any other status, or a null one from a parse failure,
            // goes to the error report below.
            if ((status != null) && status.toLowerCase().equals("success")) {

                JSONArray items = null;
                try {
                    // A missing or non-array tours_list throws here and leaves items null.
                    items = root.getJSONArray("tours_list");
                } catch (JSONException error) {
                    error.printStackTrace();
                }

                // a missing tour list is reported as a null list
                ArrayList<Tour> tours = null;

                if (items != null) {

                    tours = new ArrayList<>();

                    // Elements that are not JSON objects are skipped, so the result can be shorter
                    // than the array; for example, [obj, 5, obj] yields two tours.
                    for (int i = 0; i < items.length(); i++) {

                        JSONObject node = null;
                        try {
                            node = items.getJSONObject(i);
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }
                        if (node == null) {
                            continue;
                        }

                        // A null tour_id becomes -1 and null text becomes an empty string. If one
                        // read throws, the later fields in this try keep their defaults, but the
                        // tour is still added.
                        Tour item = new Tour();

                        try {

                            item.setId(node.isNull("tour_id") ? -1 :
                                    node.getInt("tour_id"));
                            item.setName(node.isNull("name") ? "" :
                                    node.getString("name"));
                            item.setDescription(node.isNull("description") ? "" :
                                    node.getString("description"));
                            item.setDetailsUrl(node.isNull("details_url") ? "" :
                                    node.getString("details_url"));

                            // Images are appended in array order. A tour_images value that is
                            // present but not an array throws and ends this try.
                            if (node.has("tour_images")) {

                                JSONArray imagesObj = node.getJSONArray("tour_images");
                                if ((imagesObj != null) && (imagesObj.length() > 0)) {

                                    for (int k = 0; k < imagesObj.length(); k++) {
                                        item.getImages().add(imagesObj.getString(k));
                                    }
                                }
                            }
                        }
                        catch (JSONException error) {
                            error.printStackTrace();
                        }

                        // stops

                        if (node.has("tour_stops")) {

                            JSONArray stopsObj = null;
                            try {
                                stopsObj = node.getJSONArray("tour_stops");
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                            if ((stopsObj != null) && (stopsObj.length() > 0)) {

                                for (int k = 0; k < stopsObj.length(); k++) {

                                    JSONObject stopNode = null;
                                    try {
                                        stopNode = stopsObj.getJSONObject(k);
                                    } catch (JSONException error) {
                                        error.printStackTrace();
                                    }
                                    if (stopNode == null) {
                                        continue;
                                    }

                                    Tour.TourStop stop = new Tour.TourStop();

                                    try {

                                        stop.setId(stopNode.isNull("stop_id") ? -1 :
                                                stopNode.getInt("stop_id"));
                                        // stop_number is kept as a string and defaults to "0" when
                                        // null.
                                        stop.setNumber(stopNode.isNull("stop_number") ? "0" :
                                                stopNode.getString("stop_number"));
                                        stop.setName(stopNode.isNull("stop_name") ? "" :
                                                stopNode.getString("stop_name"));
                                        stop.setDescription(stopNode.isNull("description") ? "" :
                                                stopNode.getString("description"));
                                        stop.setDetailsUrl(stopNode.isNull("details_url") ? "" :
                                                stopNode.getString("details_url"));
                                        stop.setLatitude(stopNode.isNull("latitude") ? "" :
                                                stopNode.getString("latitude"));
                                        stop.setLongitude(stopNode.isNull("longitude") ? "" :
                                                stopNode.getString("longitude"));
                                        stop.setAudio(stopNode.isNull("audio") ? "" :
                                                stopNode.getString("audio"));
                                        stop.setVideo(stopNode.isNull("video") ? "" :
                                                stopNode.getString("video"));

                                        if (stopNode.has("stop_images")) {

                                            JSONArray imagesObj = stopNode.getJSONArray("stop_images");
                                            if ((imagesObj != null) && (imagesObj.length() > 0)) {

                                                // Stop images are appended in array order. A
                                                // non-array stop_images throws, which ends this
                                                // stop's try but still keeps the stop.
                                                for (int t = 0; t < imagesObj.length(); t++) {
                                                    stop.getImages().add(imagesObj.getString(t));
                                                }
                                            }
                                        }
                                    }
                                    catch (JSONException error) {
                                        error.printStackTrace();
                                    }

                                    item.getStops().add(stop);
                                }
                            }
                        }

                        // geofences (parsed but not stored on the tour)

                        if (node.has("geofence_list")) {

                            JSONArray geofencesObj = null;
                            try {
                                geofencesObj = node.getJSONArray("geofence_list");
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                            if ((geofencesObj != null) && (geofencesObj.length() > 0)) {

                                for (int k = 0; k < geofencesObj.length(); k++) {

                                    JSONObject geofenceNode = null;
                                    try {
                                        geofenceNode = geofencesObj.getJSONObject(k);
                                    } catch (JSONException error) {
                                        error.printStackTrace();
                                    }
                                    if (geofenceNode == null) {
                                        continue;
                                    }

                                    Tour.Geofence geofence = new Tour.Geofence();

                                    try {
                                        geofence.setLatitude(geofenceNode.isNull("latitude") ? "" :
                                                geofenceNode.getString("latitude"));
                                        geofence.setLongitude(geofenceNode.isNull("longitude") ? "" :
                                                geofenceNode.getString("longitude"));
                                        geofence.setRadius(geofenceNode.isNull("radius") ? "" :
                                                geofenceNode.getString("radius"));
                                    } catch (JSONException error) {
                                        error.printStackTrace();
                                    }
                                }
                            }
                        }

                        // starting point

                        if (node.has("starting_point")) {

                            JSONObject startingObj = null;
                            try {
                                startingObj = node.getJSONObject("starting_point");
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                            // setStartingPoint is called inside the try, so the point is attached
                            // only when both coordinates were read.
                            if (startingObj != null) {

                                try {
                                    Tour.StartingPoint startingPoint = new Tour.StartingPoint();

                                    startingPoint.setLatitude(startingObj.isNull("latitude") ? "" :
                                            startingObj.getString("latitude"));
                                    startingPoint.setLongitude(startingObj.isNull("longitude") ? "" :
                                            startingObj.getString("longitude"));

                                    item.setStartingPoint(startingPoint);
                                } catch (JSONException error) {
                                    error.printStackTrace();
                                }
                            }
                        }

                        // welcome screen

                        if (node.has("welcome_screen")) {

                            JSONObject screenObj = null;
                            try {
                                screenObj = node.getJSONObject("welcome_screen");
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                            if (screenObj != null) {

                                // As with the starting point, the screen is attached only if all
                                // four reads succeed.
                                try {
                                    Tour.Screen screen = new Tour.Screen();

                                    screen.setImageUrl(screenObj.isNull("image_url") ? "" :
                                            screenObj.getString("image_url"));
                                    screen.setDetailsUrl(screenObj.isNull("details_url") ? "" :
                                            screenObj.getString("details_url"));
                                    screen.setAudio(screenObj.isNull("audio") ? "" :
                                            screenObj.getString("audio"));
                                    screen.setVideo(screenObj.isNull("video") ? "" :
                                            screenObj.getString("video"));

                                    item.setWelcomeScreen(screen);
                                } catch (JSONException error) {
                                    error.printStackTrace();
                                }
                            }
                        }

                        // tours is never null here, since this runs only inside the items != null
                        // branch.
                        tours.add(item);
                    }
                }

                // tours is null when tours_list was missing or not an array, so hosts must accept
                // a null list.
                if (callbacks != null)
                    callbacks.onToursLoaded(tours, totalCount);
                return;
            }

            // notAuth requires the exact string not_authenticated. A null status from a failed
            // parse leaves it false.
            notAuth = (status != null) && status.equals("not_authenticated");

            // Any non-null message replaces the default, even an empty one, unlike the other
            // fragments in this package.
            if ((root != null) && !root.isNull("message")) {
                try {
                    msg = root.getString("message");
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            if (callbacks != null) {
                callbacks.onTourError(notAuth, msg);
            }
        }
    }

    /**
     * The host activity implements this. totalCount is the server's total_count, or 0 when it is
     * null or unreadable, and is independent of how many tours were actually parsed.
     */
    public interface TourCallbacks {
        void onTourError(boolean notAuth, String msg);
        void onToursLoaded(ArrayList<Tour> items, int totalCount);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without TourCallbacks fails here at attach time rather than when the first reply
        // is delivered.
        if (!(context instanceof TourCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        this.callbacks = (TourCallbacks) context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the instance keeps an in-flight TourTask bound to this fragment across host
        // recreation; the new host receives the result once reattached.
        this.setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host reference; replies that arrive after this are ignored by the null
        // checks in parseTours.
        this.callbacks = null;
    }
}
