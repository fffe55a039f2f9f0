/*
 * Tells the server that a tour has started by posting one "action" field for the given tour id on
 * a background thread. The reply is only logged, and nothing reports success or failure back to
 * the caller.
 */
package app.district;

import android.os.AsyncTask;
import android.os.Bundle;

import app.base.AppUtils;
import app.network.ApiClient;

import java.util.HashMap;

public class StartTourFragment extends androidx.fragment.app.Fragment {

    private class StartTourTask extends AsyncTask {

        private int tourId;
        private HashMap params;

        StartTourTask(int tourId, HashMap params) {
            this.tourId = tourId;
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... objects) {
            ApiClient apiClient = new ApiClient("https://tours.example/api/v3/start_tour/" + tourId);
            return apiClient.sendPost(params, 3);
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            // No parsing happens here, so the outcome of the request is visible only in the log.
            AppUtils.logLongMessage("Response: " + result);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }

    public void startTour(int tourId) {
        HashMap params = new HashMap();
        params.put("action", "start_tour");

        StartTourTask startTourTask = new StartTourTask(tourId, params);
        // Run on the thread pool, so it can overlap with other tasks rather than waiting behind
        // serial ones.
        startTourTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so a running task keeps its outer instance.
        setRetainInstance(true);
    }
}
