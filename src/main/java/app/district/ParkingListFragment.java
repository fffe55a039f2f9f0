package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.model.ParkingInfo;
import app.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the district parking list in the background and reports the outcome to the host
 * activity, which must implement ParkingListCallback.
 */
public class ParkingListFragment extends Fragment {
    private ParkingListCallback callback;

//
// Public interface for use by the calling Activity
//

    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public interface ParkingListCallback {
        /**
         * Called when parkings are available
         * @param parkingList ArrayList&lt;ParkingInfo&gt; of parkings
         */
        void onParkingsLoaded(ArrayList parkingList);

        /**
         * Callback for any error
         * @param notAuthenticated flag if user has been logged out
         * @param message flash, toast or error text
         */
        void onParkingError(boolean notAuthenticated, String message);
    }

    /**
     * Start the task to get the parking list
     */
    public void loadParkings(HashMap params) {
        AppUtils.logLongMessage((new JSONObject(params)).toString());
        // The query comes from the params given to the constructor. doInBackground ignores the
        // executor argument.
        new ParkingFetchTask(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

//
// Lifecycle
//

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if (!(context instanceof ParkingListCallback)) {
            // This check runs before the cast below, so a host without ParkingListCallback fails
            // with a clear message instead of a ClassCastException.
            throw new IllegalStateException(
                    "Activity must implement the TaskCallbacks interface.");
        }
        // Keep the host as the callback so we can send events to it
        callback = (ParkingListCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        // Replies that arrive after this point are still parsed, but they are dropped, because
        // every delivery checks callback for null.
        super.onDetach();
        // Clear the callback.
        callback = null;
    }

//
// The API Call
//

    private class ParkingFetchTask extends AsyncTask {
        private HashMap params;

        ParkingFetchTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... args) {
            ApiClient api = new ApiClient("https://backend.example/api/v3/district/parking");
            return api.sendGet(params, 1);
        }

        /**
         * Run on UI thread when background work is finished
         * @param result the result of the doInBackground
         */
        protected void deliverResult(String result) {
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            handleResponse(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a String, so this cast holds.
            deliverResult((String) result);
        }
    }

//
// Process server response
//

    private void handleResponse(String rawData) {
        //
        // We don't have a valid server response, so let the user know that there was a problem
        //
        if (rawData.charAt(0) == '0') {
            // Format for client
            rawData = rawData.substring(1);

            // Message to be output
            String message = rawData;

            // Notify the calling Activity
            if (callback != null) {
                // A leading '0' marks a failed request. Everything after it is passed to the host
                // unchanged as the message, and notAuthenticated is false.
                callback.onParkingError(false, message);
            }
            return;
        }

        //
        // We have a valid response, we need to check the status (success/fail/error)
        //
        JSONObject response = null;
        String responseStatus = null;
        String message = null;
        boolean notAuthenticated = false;

        // Try to parse the incoming data to a JSONObject
        try {
            // Any other first character is a marker and is dropped before parsing. rawData must
            // not be empty, since charAt(0) above throws on an empty string.
            response = new JSONObject(rawData.substring(1));
            // A missing status leaves responseStatus null, and the reply then takes the error
            // branch.
            responseStatus = response.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //
        // The call was good and everything was successful
        //
        if (responseStatus != null && responseStatus.toLowerCase().equals("success")) {

            // Response data...
            JSONArray parkingArray = null;

            // A holder for all the parkings
            ArrayList parkingList = new ArrayList();

            // Parse the resulting data
            try {
                // Get the parkings array
                parkingArray = response.getJSONArray("parking_list");

                // An empty parking_list still counts as success, and the host gets an empty list.
                if (parkingArray != null && parkingArray.length() > 0) {
                    // Loop over each element in the response array to create each parking
                    for (int i=0; i < parkingArray.length(); i++) {
                        // One element that is not an object, or a parking_id that is not a number,
                        // aborts the whole list. The catch below then falls through to the generic
                        // error.
                        JSONObject singleItem = parkingArray.getJSONObject(i);
                        if (singleItem != null) {
                            ParkingInfo parking = new ParkingInfo();

                            // Null or absent keys get defaults of 0 or an empty string.
                            parking.setParkingId(singleItem.isNull("parking_id") ? 0 : singleItem.getInt("parking_id"));
                            parking.setName(singleItem.isNull("name") ? "" : singleItem.getString("name"));
                            // Coordinates stay strings. Numeric JSON values become their string
                            // form.
                            parking.setLatitude(singleItem.isNull("latitude") ? "" : singleItem.getString("latitude"));
                            parking.setLongitude(singleItem.isNull("longitude") ? "" : singleItem.getString("longitude"));

                            parkingList.add(parking);
                        }
                    }
                }

                // Notify the calling Activity
                if (callback != null) {
                    callback.onParkingsLoaded(parkingList);
                }

                // Returning here keeps the fallback error below from firing after a successful
                // delivery.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //
        // Everything was not successful
        //
        else {

            // Check to see if the user has been logged out for some reason
            notAuthenticated = (responseStatus != null && responseStatus.equals("not_authenticated"));

            // Try to extract any error message
            message = null;
            // Only an exact lowercase not_authenticated sets the flag, while success is matched in
            // any case.
            try {
                if (response != null && ! response.isNull("message")) {
                    message = response.getString("message");
                } else {
                    message = "Invalid response from server";
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = "Invalid response from server";
            }
        }

        // Parsing the list failed or the call was not successful
        if (message == null || message.isEmpty()) {
            // This is reached with a null message when the success branch failed to parse, and
            // with an empty string when the server sent one.
            message = "Invalid response from server";
        }

        // Notify the calling Activity
        if (callback != null) {
            callback.onParkingError(notAuthenticated, message);
        }
    }
}
