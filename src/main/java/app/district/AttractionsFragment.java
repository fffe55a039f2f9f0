/*
 * Fetches a page of attractions from the attraction endpoint on a background thread and hands the
 * parsed list, or an error, to the hosting activity. The activity must implement
 * AttractionsCallback. onAttach stores it as listener and onDetach clears it, so replies that
 * arrive while no activity is attached are dropped. fetchAttractions starts an
 * AttractionsFetchTask, and its onPostExecute feeds the raw reply through handleResponse, which
 * calls exactly one callback per reply. Because the instance is retained, a task started before a
 * configuration change reports to the activity attached afterwards.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.model.Attraction;
import app.base.AppUtils;
import app.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttractionsFragment extends Fragment {

    /**
     * Set only between onAttach and onDetach. Every callback site checks it for null because a
     * reply can arrive while no activity is attached.
     */
    private AttractionsCallback listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AttractionsCallback) {
            listener = (AttractionsCallback) context;
        } else {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment, and so the running task's link to it, alive across activity
        // recreation, so a late reply still reaches the newly attached listener.
        setRetainInstance(true);
    }

    // Method to fetch attractions
    public void fetchAttractions(HashMap params) {
        AttractionsFetchTask attractionsFetchTask = new AttractionsFetchTask(params);
        // Runs on the shared thread pool, so several fetches may be in flight at once, and each
        // reply triggers its own callback in the order the replies complete.
        attractionsFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface AttractionsCallback {
        /**
         * result is null when a success reply has no attractions_list array. total is 0 when
         * total_count is absent, null or not numeric.
         */
        void onAttractionsLoaded(ArrayList result, int total);
        void onAttractionsError(boolean not_authenticated, String message);
    }

    /**
     * result must hold at least one character, since charAt(0) throws on an empty string.
     */
    private void handleResponse(String result) {
        // the first character is a result code; '0' means the request failed
        // and the rest of the text is the error message

        char code = result.charAt(0);
        String response = result.substring(1);

        if (code == '0') {
            if (listener != null) {
                listener.onAttractionsError(false, response);
            }
            return;
        }

        String status = null;
        int total_count = 0;

        JSONObject data_object = null;
        JSONArray data_array = null;
        ArrayList<Attraction> attractions = null;

        //parse the response
        try {
            // looks like a valid json object is returned
            data_object = new JSONObject(response);
            status = data_object.getString("status");

            if (data_object.isNull("total_count")) {
                total_count = 0;
            } else {
                // If total_count is not numeric, getInt throws and total_count stays 0. Status was
                // already read by then, so the success branch still runs.
                total_count = data_object.getInt("total_count");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Status is matched case-insensitively, so "SUCCESS" counts. A reply that failed to parse
        // leaves status null and goes to the error branch.
        if (status != null && status.toLowerCase().equals("success")) {
            try {
                data_array = data_object.getJSONArray("attractions_list");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When the list is missing, attractions stays null and is delivered as null. An empty
            // array gives an empty list instead.
            if (data_array != null) {
                attractions = new ArrayList<>();
                for (int i=0; i<data_array.length(); i++) {
                    JSONObject object = null;
                    try {
                        object = data_array.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (object != null) {
                        Attraction attraction = new Attraction();
                        try {
                            // The add below sits outside this try. So an entry whose attraction_id
                            // cannot be read as an int, say "abc", is still added, with every
                            // field after the failing one left unset.
                            attraction.setId(object.isNull("attraction_id") ? 0 : object.getInt("attraction_id"));
                            attraction.setName(object.isNull("name") ? "" : object.getString("name"));
                            attraction.setDescription(object.isNull("description") ? "" : object.getString("description"));
                            attraction.setLatitude(object.isNull("latitude") ? "" : object.getString("latitude"));
                            attraction.setLongitude(object.isNull("longitude") ? "" : object.getString("longitude"));

                            // has() is also true for an explicit null. In that case getJSONArray
                            // throws and no images are added, while the setters above have already
                            // run.
                            if (object.has("attraction_images")) {
                                JSONArray array = object.getJSONArray("attraction_images");
                                if (array != null && array.length() > 0) {
                                    for (int j=0; j<array.length(); j++) {
                                        attraction.getImages().add(array.getString(j));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        attractions.add(attraction);
                    }
                }
            }

            if (listener != null) {
                listener.onAttractionsLoaded(attractions, total_count);
            }
        } else {
            boolean not_authenticated = false;
            if (status != null) {
                // Only the exact lowercase "not_authenticated" sets the flag, unlike the
                // case-insensitive success test above.
                if (status.equals("not_authenticated")) {
                    not_authenticated = true;
                }
            }
            // Used when the reply was not JSON or carries no message. For example,
            // {"status":"fail"} gives onAttractionsError(false, "Invalid response from server").
            String error = "Invalid response from server";
            if (data_object != null) {
                try {
                    if (!data_object.isNull("message")) {
                        error = data_object.getString("message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (listener != null) {
                listener.onAttractionsError(not_authenticated, error);
            }
        }
    }

    private class  AttractionsFetchTask extends AsyncTask<Object, Void, String> {
        private HashMap params;
        AttractionsFetchTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... param) {
            ApiClient client = new ApiClient("https://service.example/api/v3/attraction");
            // Runs off the main thread. The map is the one passed to fetchAttractions, held by
            // reference.
            return  client.sendGet(this.params, 1);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected void deliverResult(String result){
            // Called from onPostExecute on the main thread, so handleResponse and the listener
            // callbacks run there too.
            super.onPostExecute(result);
            // Logs the whole raw reply, result code included, before it is parsed.
            AppUtils.logLongMessage(result);
            handleResponse(result);
        }
    }
}
