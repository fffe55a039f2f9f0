/*
 * Fetches districts from the tours API on a background thread and delivers them as District
 * objects through DistrictCallbacks. fetchDistricts logs the parameters and starts a DistrictTask,
 * whose onPostExecute passes the reply to parseResponse on the main thread. The JSON must hold a
 * districts object containing total_count and a data array; when either is missing, the reply goes
 * to onDistrictError. The host is referenced only between onAttach and onDetach.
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
import app.model.District;
import app.network.ApiClient;

public class ToursAndContestsListFragment extends Fragment {

    private DistrictCallbacks callbacks;
    /**
     * This is kept on the fragment rather than per reply. If total_count fails to read as an int,
     * a success reports the value left by the previous reply, or 0 on the first one.
     */
    private int totalCount;

    public void fetchDistricts(HashMap params) {

        AppUtils.logLongMessage(new JSONObject(params).toString());

        new DistrictTask(params)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class DistrictTask extends AsyncTask {

        private HashMap params;

        /**
         * Holds the parameters for doInBackground, since the task is executed with no arguments.
         */
        DistrictTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... params) {

            ApiClient client = new ApiClient("https://tours.example/api/v3/district");
            return client.sendGet(this.params, 1);
        }

        @Override
        protected void onPostExecute(Object res) {

            String response = (String) res;

            super.onPostExecute(response);

            AppUtils.logLongMessage(response);

            parseResponse(response);
        }
    }

    private void parseResponse(String response) {

        // A leading '0' flags a failed request whose remaining text is the error. Any other first
        // character is dropped and the rest is parsed as JSON.
        if (response.charAt(0) == '0') {
            response = response.substring(1);
            if (this.callbacks != null)
                this.callbacks.onDistrictError(false, response);
            return;
        }

        // If parsing fails, root and status stay null, and the error path below reports the
        // default message with notAuth false.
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

        // Runs once; each break skips to the error report with the default message.
        do {

            // Success is compared case-insensitively, whereas not_authenticated below must match
            // exactly.
            if ((status != null) && status.toLowerCase().equals("success")) {

                JSONObject districtsObj = null;
                try {
                    districtsObj = root.getJSONObject("districts");
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                // A missing or non-object districts value counts as an invalid response.
                if (districtsObj == null) {
                    break;
                }

                try {
                    totalCount = districtsObj.isNull("total_count") ?
                            0 : districtsObj.getInt("total_count");
                } catch (JSONException error) {
                    error.printStackTrace();
                }

                JSONArray items = null;
                try {
                    items = districtsObj.getJSONArray("data");
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                // A missing or non-array data value is also reported as an invalid response, even
                // though the status was success.
                if (items == null) {
                    break;
                }

                ArrayList<District> districts = new ArrayList<>();

                // Non-object elements are skipped, so the list may hold fewer districts than data
                // has entries; an empty data array delivers an empty list.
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

                    District district = new District();

                    try {

                        // Null fields become 0 or empty strings. A throwing read stops the
                        // remaining basic fields, but the district is still added.
                        district.setId(node.isNull("district_id") ?
                                0 : node.getInt("district_id"));
                        district.setName(node.isNull("district_name") ?
                                "" : node.getString("district_name"));
                        district.setDescription(node.isNull("district_description") ?
                                "" : node.getString("district_description"));
                    }
                    catch (JSONException error) {
                        error.printStackTrace();
                    }

                    JSONObject locationObj = null;
                    try {
                        // A missing or non-object location_details throws here, so the coordinates
                        // and radius are not set for that district.
                        locationObj = node.getJSONObject("location_details");
                    } catch (JSONException error) {
                        error.printStackTrace();
                    }
                    if (locationObj != null) {

                        try {

                            district.setLatitude(locationObj.isNull("latitude") ?
                                    "" : locationObj.getString("latitude"));
                            district.setLongitude(locationObj.isNull("longitude") ?
                                    "" : locationObj.getString("longitude"));
                            district.setRadius(locationObj.isNull("radius") ?
                                    "" : locationObj.getString("radius"));
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }
                    }

                    districts.add(district);
                }

                if (ToursAndContestsListFragment.this.callbacks != null)
                    ToursAndContestsListFragment.this.callbacks.onDistrictsLoaded(districts, totalCount);
                return;
            }

            notAuth = (status != null) && status.equals("not_authenticated");

            // A blank or missing message keeps the default text.
            try {
                if ((root != null) && !root.isNull("message")) {
                    String message = root.getString("message");
                    if (!message.isEmpty()) {
                        msg = message;
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }

        } while (false);

        if (this.callbacks != null) {
            this.callbacks.onDistrictError(notAuth, msg);
        }
    }

    public interface DistrictCallbacks {
        void onDistrictsLoaded(ArrayList<District> items, int totalCount);
        void onDistrictError(boolean notAuth, String msg);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof DistrictCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        this.callbacks = (DistrictCallbacks) context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the instance keeps the running task and the totalCount field with this
        // fragment across host recreation.
        this.setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }
}
