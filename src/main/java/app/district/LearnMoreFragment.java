/*
 * Requests the district learn-more text from the tours API on a background thread and reports it
 * to the host through LearnMoreCallbacks. fetchLearnMore logs the parameters and starts a
 * LearnMoreTask, whose onPostExecute runs parseResponse on the main thread. The reply yields
 * either a message for onLearnMoreMessage or an error for onLearnMoreError. callbacks is set in
 * onAttach, cleared in onDetach, and checked before each call.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.AppUtils;
import app.network.ApiClient;

public class LearnMoreFragment extends Fragment {

    /**
     * Null while detached, in which case the parsed outcome is silently dropped.
     */
    private LearnMoreCallbacks callbacks;

    public void fetchLearnMore(HashMap params) {

        AppUtils.logLongMessage(new JSONObject(params).toString());

        new LearnMoreTask(params)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds its own params because the task is executed with no arguments.
     */
    private class LearnMoreTask extends AsyncTask {

        private HashMap params;

        LearnMoreTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... params) {

            ApiClient client = new ApiClient("https://tours.example/api/v3/district/learnmore");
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

        // A leading '0' marks a failed request whose remaining text is the error. Otherwise the
        // first character is stripped before JSON parsing.
        if (response.charAt(0) == '0') {
            response = response.substring(1);
            if (this.callbacks != null)
                this.callbacks.onLearnMoreError(false, response);
            return;
        }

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

        // Single pass; break leaves the loop for the error report with the default message.
        do {

            // On success, the message goes to onLearnMoreMessage, possibly empty; a null message is
            // sent as an empty string.
            if ((status != null) && status.toLowerCase().equals("success")) {

                try {
                    String message = root.isNull("message") ? "" :
                            root.getString("message");

                    if (LearnMoreFragment.this.callbacks != null)
                        LearnMoreFragment.this.callbacks.onLearnMoreMessage(message);
                    return;
                } catch (Exception error) {
                    // If reading the message throws, the break below reports the default error
                    // text instead of a success.
                    error.printStackTrace();
                    break;
                }
            }

            // Only the exact lowercase not_authenticated sets notAuth, unlike the case-insensitive
            // success check above.
            notAuth = (status != null) && status.equals("not_authenticated");

            try {
                if ((root != null) && !root.isNull("message")) {
                    String message = root.getString("message");
                    // A blank server message keeps the default text.
                    if (!message.isEmpty()) {
                        msg = message;
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }

        } while (false);

        if (this.callbacks != null) {
            this.callbacks.onLearnMoreError(notAuth, msg);
        }
    }

    public interface LearnMoreCallbacks {
        void onLearnMoreError(boolean notAuth, String msg);
        void onLearnMoreMessage(String msg);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof LearnMoreCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        this.callbacks = (LearnMoreCallbacks) context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the instance lets a running task finish into this same fragment after the host
        // activity is recreated and reattached.
        this.setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }
}
