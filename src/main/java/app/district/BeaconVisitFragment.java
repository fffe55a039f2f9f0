/*
 * Reports a visit to a single beacon through ApiClient.sendPut on that beacon's resource, running
 * on a background thread. It then tells the hosting activity whether the server accepted the
 * visit. visitBeacon builds the parameters and starts a BeaconVisitTask that carries the beacon
 * id. The id comes back in both callbacks, so the activity can match replies to beacons when
 * several visits overlap. The activity must implement BeaconVisitCallback, held only while
 * attached, and the retained instance lets a reply reach the activity attached after a
 * configuration change.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.network.ApiClient;

import com.melleza.core.AppContext;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconVisitFragment extends Fragment {

    private BeaconVisitCallback listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BeaconVisitCallback) {
            listener = (BeaconVisitCallback) context;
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

    // Function to log visit
    private String beaconId;
    public void visitBeacon(String beaconId) {
        this.beaconId = beaconId;
        // The query params to send
        HashMap params = new HashMap();

        params.put("update-type", "visit");
        // AppContext.getSession() must return a user here, or this throws NullPointerException.
        params.put("user-id", AppContext.getSession().getId());

        // The task keeps the id it was started with, so overlapping visits each report their own
        // id.
        BeaconVisitTask visitTask = new BeaconVisitTask(beaconId,params);
        visitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface BeaconVisitCallback {
        void onVisitSuccess(String message, String beaconId);
        /**
         * message is null when the reply could not be parsed as JSON with a status.
         */
        void onVisitError(boolean not_authenticated, String message, String beaconId);
    }

    private void handleResponse(String result, String beaconId) {
        // the first character is a result code; '0' means the request failed
        // and the rest of the text is the error message

        char code = result.charAt(0);
        // result must be non-empty, since charAt(0) throws on an empty string.
        String response = result.substring(1);

        if (code == '0') {
            if (listener != null) {
                listener.onVisitError(false, response, beaconId);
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
            // An absent or null message becomes the fallback text for both outcomes. It stays null
            // if parsing failed before this line.
            message = data_object.isNull("message") ? "Invalid response from server" : data_object.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean not_authenticated = false;
        // Example: {"status":"Success"} passes this case-insensitive test and calls onVisitSuccess
        // with "Invalid response from server" as the message, because that reply has no message.
        if (status != null && status.toLowerCase().equals("success")) {
            if (listener != null) {
                listener.onVisitSuccess(message, beaconId);
            }
        } else {
            // The not-authenticated test is case-sensitive, unlike the success test.
            if (status != null && status.equals("not_authenticated")) {
                not_authenticated = true;
            }
            if (listener != null) {
                listener.onVisitError(not_authenticated, message, beaconId);
            }
        }
    }

    private class BeaconVisitTask extends AsyncTask<Object, Void, String> {
        private HashMap params;
        private String beaconId;
        BeaconVisitTask(String beaconId, HashMap params) {
            this.beaconId = beaconId;
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... param) {
            // The beacon id is appended to the path as given, so the id selects which beacon
            // resource is updated.
            ApiClient client = new ApiClient("https://service.example/api/v3/beacon/"+beaconId);
            return  client.sendPut(this.params, 3);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected void deliverResult(String result){
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            // Passes the task's own beaconId rather than fragment state, so each reply pairs with
            // the visit that sent it.
            handleResponse(result, beaconId);
        }
    }
}
