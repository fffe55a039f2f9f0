/*
 * Sends a like for one property to the server on a background thread and reports the outcome to
 * the hosting activity. sendLike builds the update parameters from the session and starts a
 * LikeTask. That task's doInBackground issues a PUT, and its onPostExecute passes the reply, along
 * with that task's own property id, to handleResponse. handleResponse splits on a one-character
 * prefix, reads the JSON status and calls LikeCallbacks when an activity is attached.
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

public class PropertyLikeFragment extends Fragment {

    private LikeCallbacks callbacks;
    private int likedPropertyId;

    public interface LikeCallbacks {
        /**
         * propertyId comes from the task that sent the request, so callers can match replies when
         * several likes overlap.
         */
        void onLikeSuccess(String message, int propertyId);
        void onLikeError(boolean not_auth, String errorMessage, int propertyId);
    }

    public PropertyLikeFragment() {
    }

    public void sendLike(int propertyId) {
        // Holds the latest property liked; each response reports its own task's id instead.
        this.likedPropertyId = propertyId;

        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("update-type", "like");
        // Needs an active session, since its id is read without a check.
        requestParams.put("user-id", AppContext.getSession().getId());

        new LikeTask(propertyId, requestParams).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof LikeCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        callbacks = (LikeCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    private class LikeTask extends AsyncTask {
        private int propertyId;
        private HashMap requestParams;

        LikeTask(int propertyId, HashMap requestParams) {
            this.propertyId = propertyId;
            this.requestParams = requestParams;
        }

        @Override
        protected String doInBackground(Object... objects) {
            ApiClient client = new ApiClient("https://service.example/api/v3/property/" + propertyId);
            // Uses the same property path as the details fetch, but sends the parameters with a
            // PUT.
            return client.sendPut(requestParams, 3);
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);

            handleResponse(result, propertyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((String)o);
        }
    }

    private void handleResponse(String result, int likedPropertyId) {
        // A '0' prefix marks a failure whose remaining text is the message; not_auth is then
        // always false.
        if (result.charAt(0) == '0') {
            String errorString = result.substring(1);
            if (callbacks != null) {
                callbacks.onLikeError(false, errorString, likedPropertyId);
            }
        } else {
            JSONObject resultObject = null;
            String resultStatus = null;
            String resultMessage = null;

            try {
                resultObject = new JSONObject(result.substring(1));
                resultStatus = resultObject.getString("status");
                // Read only after status parses, so a reply without status leaves resultMessage
                // null.
                resultMessage = resultObject.isNull("message") ? "Invalid response from server" : resultObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (resultStatus != null && resultStatus.toLowerCase().equals("success")) {
                if (callbacks != null) {
                    callbacks.onLikeSuccess(resultMessage, likedPropertyId);
                }
            } else {
                // A case-sensitive match, while the success test above ignores case.
                boolean not_auth = (resultStatus != null && resultStatus.equals("not_authenticated"));

                if (callbacks != null) {
                    callbacks.onLikeError(not_auth, resultMessage, likedPropertyId);
                }
            }
        }
    }
}
