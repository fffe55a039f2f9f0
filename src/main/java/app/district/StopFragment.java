/*
 * Loads one tour stop from the server on a background thread and turns the JSON reply into a
 * Tour.TourStop for the hosting activity. fetchStop puts the signed-in user id and auth token into
 * the request parameters and starts FetchStopTask on the thread pool. doInBackground performs the
 * GET, and onPostExecute logs the reply and passes it to parseResponse on the main thread.
 * parseResponse then calls onStopLoaded or onError on the activity bound in onAttach.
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

public class StopFragment extends androidx.fragment.app.Fragment {

    /**
     * Set in onAttach and cleared in onDetach. Each delivery checks it, so a reply arriving while
     * detached is dropped.
     */
    private StopCallbacks callbacks;

    private class FetchStopTask extends AsyncTask {

        private String stopId;
        private HashMap params;

        FetchStopTask(String stopId, HashMap params) {
            this.stopId = stopId;
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... objects) {
            ApiClient apiClient = new ApiClient("https://tours.example/api/v3/stop/" + stopId);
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
                    // If the body is not valid JSON, both jsonResponse and status stay null. If
                    // only "status" is missing, jsonResponse is kept and its message can still be
                    // shown in the error branch.
                    jsonResponse = new JSONObject(response.substring(1));
                    status = jsonResponse.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Success is matched ignoring case, so "Success" passes. sessionExpired below, by
                // contrast, needs "not_authenticated" spelled exactly.
                if (status != null && status.toLowerCase().equals("success")) {
                    JSONObject details = null;
                    try {
                        // jsonResponse is non-null here because status could only be set after it
                        // parsed.
                        details = jsonResponse.getJSONObject("details");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Tour.TourStop stop = null;

                    // When "details" is missing or is not an object, stop stays null and
                    // onStopLoaded still receives that null.
                    if (details != null) {
                        stop = new Tour.TourStop();
                        try {
                            // Null or missing keys get defaults: -1 for the id, "0" for the number
                            // and empty text for the rest. For details of
                            // {"stop_id":7,"stop_name":null} the stop gets id 7, number "0" and
                            // name "". A JSONException skips the remaining fields in this block,
                            // but the partly filled stop is still delivered.
                            stop.setStopId(details.isNull("stop_id") ? -1 : details.getInt("stop_id"));
                            stop.setStopNumber(details.isNull("stop_number") ? "0" : details.getString("stop_number"));
                            stop.setStopName(details.isNull("stop_name") ? "" : details.getString("stop_name"));
                            stop.setDescription(details.isNull("description") ? "" : details.getString("description"));
                            stop.setDetailsUrl(details.isNull("details_url") ? "" : details.getString("details_url"));
                            stop.setLatitude(details.isNull("latitude") ? "" : details.getString("latitude"));
                            stop.setLongitude(details.isNull("longitude") ? "" : details.getString("longitude"));
                            stop.setAudio(details.isNull("audio") ? "" : details.getString("audio"));
                            stop.setVideoUrl(details.isNull("video_url") ? "" : details.getString("video_url"));

                            // Images are appended in array order. A JSONException partway through
                            // keeps the entries added before it.
                            if (details.has("stop_images")) {
                                JSONArray stopImages = details.getJSONArray("stop_images");
                                if (stopImages != null && stopImages.length() > 0) {
                                    for (int i = 0; i < stopImages.length(); i++) {
                                        stop.getStopImages().add(stopImages.getString(i));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Read in separate try blocks, so a bad completion screen leaves the
                        // stop's other fields as they are. The screen is attached only when all
                        // four of its fields read without error.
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

                                    stop.setCompletionScreen(completionScreen);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    if (callbacks != null) {
                        callbacks.onStopLoaded(stop);
                    }
                } else {
                    // not success
                    boolean sessionExpired = (status != null && status.equals("not_authenticated"));
                    String errorMessage = "Invalid response from server";
                    // The fallback message stays when the body could not be parsed or its
                    // "message" is null or missing. For example, {"status":"error"} gives
                    // onError(false, "Invalid response from server").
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

    public void fetchStop(String stopId) {
        HashMap params = new HashMap();
        // Both values are read on the calling thread when the fetch starts.
        params.put("login-user-id", AppContext.getSession().getUserId());
        params.put("X-Auth-Token", AppContext.getAuthToken());

        // The thread pool allows several fetches in flight at once, so their callbacks can arrive
        // in any order.
        new FetchStopTask(stopId, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface StopCallbacks {

        void onStopLoaded(Tour.TourStop stop);
        
        void onError(boolean sessionExpired, String message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws so that an activity lacking the interface fails when attached, not when a reply
        // arrives.
        if (!(context instanceof StopCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }

        callbacks = (StopCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and any running task that refers to it, across configuration
        // changes. onAttach then rebinds callbacks to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callbacks = null;
    }
}
