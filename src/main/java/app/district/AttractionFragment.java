/*
 * Fetches one attraction by id from the tours API on a background thread and hands the result to
 * the hosting activity through AttractionCallbacks. fetchAttraction logs the parameters and starts
 * an AttractionTask. On the main thread, its onPostExecute passes the raw reply to parseResponse,
 * which either builds an Attraction or reports an error. The host is captured in onAttach and
 * released in onDetach, and every delivery checks for it first, so a reply that arrives while no
 * host is attached is dropped.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.AppUtils;
import app.model.Attraction;
import app.network.ApiClient;

public class AttractionFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; null means no host is attached and any parsed
     * result is discarded.
     */
    private AttractionCallbacks callbacks;

    /**
     * params become the query parameters of the GET, and the id is appended as the last path
     * segment, so id 42 requests attraction/42.
     */
    public void fetchAttraction(HashMap params, int attractionId) {

        AppUtils.logLongMessage(new JSONObject(params).toString());

        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        new AttractionTask(params, attractionId)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class AttractionTask extends AsyncTask {

        /**
         * The task is started with no execute arguments, so the request parameters are carried
         * here and the varargs passed to doInBackground stay empty and unused.
         */
        private HashMap params;
        private int attractionId;

        AttractionTask(HashMap params, int attractionId) {

            this.params = params;
            this.attractionId = attractionId;
        }

        @Override
        protected String doInBackground(Object... params) {

            ApiClient client = new ApiClient("https://tours.example/api/v3/attraction/" +
                    this.attractionId);
            return client.sendGet(this.params, 1);
        }

        @Override
        protected void onPostExecute(Object res) {

            // The raw AsyncTask type delivers the String from doInBackground as an Object, so it
            // is cast back here.
            String response = (String) res;

            super.onPostExecute(response);

            AppUtils.logLongMessage(response);

            parseResponse(response);
        }
    }

    private void parseResponse(String response) {

        // The first character is a status flag. '0' means the request failed, and the rest of the
        // string is the error text, reported with notAuth false. Any other first character is
        // stripped and the remainder is parsed as JSON.
        if (response.charAt(0) == '0') {
            response = response.substring(1);
            if (this.callbacks != null)
                this.callbacks.onAttractionError(false, response);
            return;
        }

        // If parsing or reading status fails, status stays null and control falls through to the
        // error path with the default message.
        JSONObject root = null;

        String status = null;
        try {
            root = new JSONObject(response.substring(1));
            status = root.getString("status");
        }
        catch (JSONException error) {
            error.printStackTrace();
        }

        String msg = "Invalid response from server";
        boolean notAuth = false;

        // This loop runs once; break jumps straight to the error report below, keeping whatever
        // msg holds at that point.
        do {

            // Success is matched case-insensitively, so "SUCCESS" or "Success" also pass, while
            // not_authenticated below must match exactly.
            if ((status != null) && status.toLowerCase().equals("success")) {

                JSONObject detailsObj = null;
                try {
                    detailsObj = root.getJSONObject("details");
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                if (detailsObj == null) {
                    break;
                }

                // Null JSON fields become 0 or empty strings. If a read throws, the fields already
                // set are kept and the partial attraction is still delivered.
                Attraction attraction = new Attraction();

                try {

                    attraction.setId(detailsObj.isNull("attraction_id") ? 0 :
                            detailsObj.getInt("attraction_id"));
                    attraction.setName(detailsObj.isNull("name") ? "" :
                            detailsObj.getString("name"));
                    attraction.setDescription(detailsObj.isNull("description") ? "" :
                            detailsObj.getString("description"));
                    attraction.setPhone(detailsObj.isNull("phone_number") ? "" :
                            detailsObj.getString("phone_number"));
                    attraction.setLatitude(detailsObj.isNull("latitude") ? "" :
                            detailsObj.getString("latitude"));
                    attraction.setLongitude(detailsObj.isNull("longitude") ? "" :
                            detailsObj.getString("longitude"));
                    attraction.setDetailsUrl(detailsObj.isNull("details_url") ? "" :
                            detailsObj.getString("details_url"));

                    // Image entries are appended in array order. An empty array adds nothing, and
                    // a non-array value throws into the catch below.
                    if (detailsObj.has("attraction_images")) {

                        JSONArray imagesArray = detailsObj.getJSONArray("attraction_images");
                        if ((imagesArray != null) && (imagesArray.length() > 0)) {

                            for (int i = 0; i < imagesArray.length(); i++) {
                                attraction.getImages().add(imagesArray.getString(i));
                            }
                        }
                    }
                }
                catch (JSONException error) {
                    error.printStackTrace();
                }

                if (AttractionFragment.this.callbacks != null)
                    AttractionFragment.this.callbacks.onAttractionLoaded(attraction);
                return;
            }

            notAuth = (status != null) && status.equals("not_authenticated");

            try {
                if ((root != null) && !root.isNull("message")) {
                    String message = root.getString("message");
                    // An empty server message leaves the default text in place.
                    if (!message.isEmpty()) {
                        msg = message;
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }

        } while (false);

        if (this.callbacks != null) {
            this.callbacks.onAttractionError(notAuth, msg);
        }
    }

    public interface AttractionCallbacks {
        void onAttractionError(boolean notAuth, String msg);
        void onAttractionLoaded(Attraction attraction);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof AttractionCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        this.callbacks = (AttractionCallbacks) context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the instance keeps a running task tied to this fragment when the host is
        // recreated; onAttach then points callbacks at the new host.
        this.setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }
}
