/*
 * Tells the server that a tour has finished by posting one "action" field for the given tour id on
 * a background thread. The reply is only written to the log, and no caller is told whether the
 * request succeeded or failed.
 */
package app.district;

import android.os.AsyncTask;
import android.os.Bundle;

import app.base.AppUtils;
import app.network.ApiClient;

import java.util.HashMap;

public class FinishTourFragment extends androidx.fragment.app.Fragment {

    private class FinishTourTask extends AsyncTask {

        private int tourId;
        private HashMap params;

        FinishTourTask(int tourId, HashMap params) {
            this.tourId = tourId;
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... objects) {
            ApiClient apiClient = new ApiClient("https://tours.example/api/v3/finish_tour/" + tourId);
            return apiClient.sendPost(params, 3);
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            // The reply is not parsed, so a failure reply and a success reply are handled the same
            // way.
            AppUtils.logLongMessage("Response: " + result);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }

    public void finishTour(int tourId) {
        HashMap params = new HashMap();
        params.put("action", "finish_tour");

        FinishTourTask finishTourTask = new FinishTourTask(tourId, params);
        // The thread pool lets this post run alongside other tasks instead of queueing behind
        // serial ones.
        finishTourTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so a running task keeps its outer instance.
        setRetainInstance(true);
    }
}
