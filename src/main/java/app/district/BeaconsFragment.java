/*
 * Looks up beacons near the device's last known position and delivers their identifiers to the
 * hosting activity. fetchBeacons reads the current coordinates and auth token from AppContext into
 * the request map. A BeaconsFetchTask then sends that map through ApiClient.sendGet off the main
 * thread. handleResponse turns each string in beacon_list into a Beacon and calls onBeaconsLoaded.
 * It calls onBeaconsError for a failed request, a non-success status, or a success with no
 * beacons. The listener is held only while an activity implementing BeaconsCallback is attached,
 * and the retained instance carries running tasks across configuration changes.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.model.Beacon;
import app.network.ApiClient;

import com.melleza.core.AppContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconsFragment extends Fragment {

    private BeaconsCallback listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BeaconsCallback) {
            listener = (BeaconsCallback) context;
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
        setRetainInstance(true);
    }

    public interface BeaconsCallback {
        /**
         * message is the server's message, or "" when the reply has none.
         */
        void onBeaconsLoaded(ArrayList result, String message);
        void onBeaconsError(boolean not_authenticated, String message);
    }

    // Function to query beacons
    public void fetchBeacons() {
        // The query params to send
        HashMap params = new HashMap();

        String latitude = AppContext.currentLatitude;
        // A coordinate that is not known yet is left out of the request rather than sent as null.
        if (latitude != null) {
            params.put("latitude", latitude);
        }
        String longitude = AppContext.currentLongitude;
        if (longitude != null) {
            params.put("longitude", longitude);
        }

        // the auth token is kept out of the log
        AppUtils.logLongMessage(params.toString());
        // Added to the same map as the coordinates, so it reaches sendGet together with them.
        params.put("X-Auth-Token", AppContext.getAuthToken());

        BeaconsFetchTask beaconsFetchTask = new BeaconsFetchTask(params);
        beaconsFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void handleResponse(String result) {
        // the first character is a result code; '0' means the request failed
        // and the rest of the text is the error message

        char code = result.charAt(0);
        // result must be non-empty, since charAt(0) throws on an empty string.
        String response = result.substring(1);

        if (code == '0') {
            if (listener != null) {
                listener.onBeaconsError(false, response);
            }
            return;
        }

        JSONObject data_object = null;
        String status = null;
        String message = null;

        //parse the response
        try {
            // looks like a valid json object is returned
            data_object = new JSONObject(response);
            status = data_object.getString("status");
            // The default here is "", so an error raised from a reply without a message carries an
            // empty string. A reply that is not JSON leaves message null.
            message = data_object.isNull("message") ? "" : data_object.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (status != null && status.toLowerCase().equals("success")) {
            JSONArray data_array = null;
            ArrayList<Beacon> beacons = new ArrayList<>();

            try {
                data_array = data_object.getJSONArray("beacon_list");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only a non-empty list counts as loaded. For example,
            // {"status":"success","beacon_list":[]} falls through to onBeaconsError(false,
            // message).
            if (data_array != null && data_array.length() > 0) {
                for (int i=0; i<data_array.length(); i++) {
                    try {
                        Beacon beacon = new Beacon();
                        // Each entry is read as an identifier string. An entry that getString
                        // rejects is skipped, and the rest are kept.
                        beacon.setIdentifier(data_array.getString(i));
                        beacons.add(beacon);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onBeaconsLoaded(beacons, message);
                }

                // Returning here leaves the error path below for every other case: failed parse,
                // non-success status, or a missing or empty list.
                return;
            }
        }

        boolean not_authenticated = false;
        // Only the exact lowercase "not_authenticated" sets the flag.
        if (status != null && status.equals("not_authenticated")) {
            not_authenticated = true;
        }

        if (listener != null) {
            listener.onBeaconsError(not_authenticated, message);
        }
    }

    private class  BeaconsFetchTask extends AsyncTask<Object, Void, String> {
        private HashMap params;
        BeaconsFetchTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... param) {
            ApiClient client = new ApiClient("https://service.example/api/v3/beacon");
            return  client.sendGet(this.params, 1);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected void deliverResult(String result){
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            handleResponse(result);
        }
    }
}
