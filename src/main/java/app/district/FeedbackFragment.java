/*
 * Posts a user's feedback text for a tour on a background thread and reports the outcome to the
 * hosting activity through FeedbackCallbacks. sendFeedback builds the form fields and starts
 * SendFeedbackTask. The network call runs in doInBackground, then onPostExecute on the main thread
 * logs the raw reply and hands it to parseResponse, which calls either onFeedbackSent or onError.
 * The callbacks field is the state shared between the fragment and its task.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.base.AppUtils;
import app.network.ApiClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends androidx.fragment.app.Fragment {

    /**
     * Held from onAttach to onDetach. Each delivery in parseResponse checks it for null, so a
     * reply that lands while no activity is attached is dropped.
     */
    private FeedbackCallbacks callbacks;

    private class SendFeedbackTask extends AsyncTask {

        private int tourId;
        private HashMap params;

        SendFeedbackTask(int tourId, HashMap params) {
            this.tourId = tourId;
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... objects) {
            ApiClient apiClient = new ApiClient("https://tours.example/api/v3/tour_feedback/" + tourId);
            return apiClient.sendPost(params, 3);
        }

        private void parseResponse(String response) {
            // A leading '0' marks a failure carried as plain text after that character. It is
            // reported with sessionExpired always false.
            if (response.charAt(0) == '0') {
                // error occurred
                String message = response.substring(1);
                if (callbacks != null) {
                    callbacks.onError(false, message);
                }
            } else {
                // server replied; the JSON payload follows the first character
                String status = null;

                String message = null;

                try {
                    JSONObject jsonResponse = new JSONObject(response.substring(1));
                    status = jsonResponse.getString("status");

                    // isNull is also true when the key is missing, so a reply without "message"
                    // gets the fallback text even when the status is success.
                    message = jsonResponse.isNull("message") ? "Invalid response from server" : jsonResponse.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Success is matched ignoring case, so "SUCCESS" passes, while "not_authenticated"
                // below must match exactly. A reply that fails to parse or has no "status" leaves
                // status null and takes the error branch.
                if (status != null && status.toLowerCase().equals("success")) {
                    if (callbacks != null) {
                        callbacks.onFeedbackSent(message);
                    }
                } else {
                    boolean sessionExpired = (status != null && status.equals("not_authenticated"));
                    // If "status" could not be read, message was never assigned and stays null.
                    // For example, a reply body of {} ends here as onError(false, "Invalid
                    // response from server").
                    if (message == null || message.equals("")) {
                        message = "Invalid response from server";
                    }

                    if (callbacks != null) {
                        callbacks.onError(sessionExpired, message);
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

    public void sendFeedback(int tourId, String message) {
        HashMap params = new HashMap();
        params.put("action", "feedback");
        params.put("content", message);

        // execute() uses AsyncTask's serial executor, so this post waits behind any other task
        // started the same way in the process. FinishTourFragment and StartTourFragment use the
        // thread pool instead.
        new SendFeedbackTask(tourId, params).execute();
    }

    public interface FeedbackCallbacks {

        void onFeedbackSent(String message);
        
        void onError(boolean sessionExpired, String message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails when the fragment is attached, so later deliveries can rely on the activity
        // implementing the interface.
        if (!(context instanceof FeedbackCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }

        callbacks = (FeedbackCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and any running task that refers to it, across configuration
        // changes. onAttach then points callbacks at the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callbacks = null;
    }
}
