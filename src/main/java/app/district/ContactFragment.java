/*
 * Sends a contact message for the signed-in user to the contact endpoint and reports the server's
 * answer to the hosting activity. sendContactMessage puts the user id and message text into the
 * request map and starts a ContactSendTask. That task posts the map through ApiClient.sendPost off
 * the main thread. On the main thread, handleResponse calls onMessageSent with the server's
 * message, or onContactError with an authentication flag and error text. The activity must
 * implement ContactCallback; the listener is held only while attached, and the retained instance
 * keeps an in-flight send across configuration changes.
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

public class ContactFragment extends Fragment {

    private ContactCallback listener;

    public interface ContactCallback {
        /**
         * message is the server's text, or the fallback text when the reply has none.
         */
        void onMessageSent(String message);

        void onContactError(boolean not_authenticated, String message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ContactCallback) {
            listener = (ContactCallback) context;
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

// Function to send /post a contact message
    public void sendContactMessage(String message) {
        HashMap params = new HashMap();
        // AppContext.getSession() must return a user here, or this throws NullPointerException.
        params.put("user_id", AppContext.getSession().getId());
        params.put("message", message);

        // The logged map includes both the message text and the user id.
        AppUtils.logLongMessage(params.toString());
        ContactSendTask task = new ContactSendTask(params);
        // execute() uses AsyncTask's default serial executor, unlike the thread-pool runs
        // elsewhere, so sends queue one after another behind other serially executed tasks.
        task.execute();
    }

    private void handleResponse(String result) {
        // the first character is a result code; '0' means the request failed
        // and the rest of the text is the error message

        char code = result.charAt(0);
        // result must be non-empty, since charAt(0) throws on an empty string.
        String response = result.substring(1);

        if (code == '0') {
            if (listener != null) {
                listener.onContactError(false, response);
            }
            return;
        }

        String status = null;
        String message = null;
        JSONObject data_object = null;

        //parse the response
        try {
            // looks like a valid json object is returned
            data_object = new JSONObject(response);
            status = data_object.getString("status");
            // A missing or null message becomes the fallback text. message stays null only when
            // parsing failed.
            message = data_object.isNull("message") ? "Invalid response from server" : data_object.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (status != null && status.toLowerCase().equals("success")) {
            if (listener != null) {
                listener.onMessageSent(message);
            }
        } else {
            boolean not_authenticated = false;
            if (status != null) {
                // Only the exact lowercase value sets the flag.
                if (status.equals("not_authenticated")) {
                    not_authenticated = true;
                }
            }
            String error = "Invalid response from server";
            // A server message that is empty is replaced as well. For example,
            // {"status":"error","message":""} reports "Invalid response from server".
            if (message != null && !message.equals("")) {
                error = message;
            }
            if (listener != null) {
                listener.onContactError(not_authenticated, error);
            }
        }
    }

    private class  ContactSendTask extends AsyncTask<Object, Void, String> {
        private HashMap params;
        ContactSendTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... param) {
            ApiClient client = new ApiClient("https://service.example/api/v3/contact");
            // Runs off the main thread with the map built in sendContactMessage.
            return  client.sendPost(this.params, 3);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected void deliverResult(String result){
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            // Runs on the main thread from onPostExecute, so the listener callbacks do too.
            handleResponse(result);
        }
    }
}
