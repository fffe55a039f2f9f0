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

/**
 * Sends a like for one promo and reports the outcome, with that promo's id, to the host activity,
 * which must implement LikeCallback.
 */
public class PromoLikeFragment extends Fragment {
    private LikeCallback callback;
    private int promoId;

//
// Public interface for use by the calling Activity
//

    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public interface LikeCallback {
        /**
         * Callback if successful
         * @param message server message
         * @param promoId id of the liked promo
         */
        void onLikeSuccess(String message, int promoId);

        /**
         * Callback if error
         * @param notAuthenticated if user has gotten 'logged out'
         * @param message error message
         * @param promoId source of error
         */
        void onLikeError(boolean notAuthenticated, String message, int promoId);
    }

    /**
     * Start the task to like a promo
     * @param promoId target of this like
     */
    public void like(int promoId) {
        // handleResponse reports the task's own id, not this field, so a reply that arrives after
        // like() runs again still carries the id it was started with.
        this.promoId = promoId;
        HashMap params = new HashMap();
        params.put("update-type", "like");
        params.put("user-id", AppContext.getSession().getUserId());
        // The URL is built from the task's own promoId, so each request still targets the id it
        // was started with.
        new LikeTask(promoId, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

//
// Lifecycle
//

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if (!(context instanceof LikeCallback)) {
            // This check runs before the cast below, so a host without LikeCallback fails with a
            // clear message.
            throw new IllegalStateException(
                    "Activity must implement the TaskCallbacks interface.");
        }
        // Keep the host as the callback so we can send events to it
        callback = (LikeCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        // Replies that arrive after this are parsed but dropped.
        super.onDetach();
        // Clear the callback.
        callback = null;
    }

//
// The API Call
//

    private class LikeTask extends AsyncTask {
        private int promoId;
        private HashMap params;

        LikeTask(int promoId, HashMap params) {
            this.promoId = promoId;
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... args) {
            ApiClient api = new ApiClient("https://backend.example/api/v3/promo/" + promoId);
            return api.sendPut(params, 3);
        }

        /**
         * Run on UI thread when background work is finished
         * @param result the result of the doInBackground
         */
        protected void deliverResult(String result) {
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            handleResponse(result, promoId);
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

    private void handleResponse(String rawData, int promoId) {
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
                // A leading '0' marks a failed request, and the rest of the string is the message.
                callback.onLikeError(false, message, promoId);
            }

            return;
        }

        //
        // We have a valid response, we need to check the status (success/fail/error)
        //
        JSONObject response = null;
        String responseStatus = null;
        String message = null;

        // Try to parse the incoming data to a JSONObject
        try {
            // The first character is a marker and is dropped. rawData must not be empty, because
            // charAt(0) above throws on an empty string.
            response = new JSONObject(rawData.substring(1));
            responseStatus = response.getString("status");
            // message is read after status, so a missing status leaves message null. A null server
            // message becomes the generic text, even on success.
            message = response.isNull("message") ? "Invalid response from server" : response.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //
        // The call was good and everything was successful
        //
        if (responseStatus != null && responseStatus.toLowerCase().equals("success")) {
            // Notify the calling Activity
            if (callback != null) {
                callback.onLikeSuccess(message, promoId);
            }
        }

        //
        // Everything was not successful
        //
        else {
            // Check to see if the user has been logged out for some reason
            boolean notAuthenticated = (responseStatus != null && responseStatus.equals("not_authenticated"));

            // Notify the calling Activity
            if (callback != null) {
                // message is null here when the body did not parse or had no status. Only an exact
                // lowercase not_authenticated sets the flag.
                callback.onLikeError(notAuthenticated, message, promoId);
            }
        }
    }
}
