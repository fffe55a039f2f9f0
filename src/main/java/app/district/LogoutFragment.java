/*
 * Ends the user's session on the server with a DELETE request and reports the outcome to the host
 * activity through LogoutCallbacks. logout starts LogoutTask on the thread pool. Its reply returns
 * on the main thread in onPostExecute, and handleResponse picks either the success or the error
 * callback. callbacks is set in onAttach and cleared in onDetach, so a reply that arrives while
 * detached is dropped. The retained instance survives activity re-creation.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutFragment extends Fragment {

	public interface LogoutCallbacks {

	    void onLogoutSuccess(String message);

	    void onLogoutError(boolean isSessionExpired,String message);
	}

	private LogoutCallbacks callbacks;
	
	private class LogoutTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void ... arg0) {
    		String BASE_URL = "https://api.example/api/v3/login";
    		ApiClient apiClient = new ApiClient(BASE_URL);
            // Sends no parameters.
            return apiClient.sendDelete(null, 1);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            handleResponse(result);
        }
	}
	
	private void handleResponse(String response)
    {
        String message = null;
        String status = null;
        JSONObject jObject = null;
        
        // A leading '0' marks a failed request; the rest is the error text.
        if(response.charAt(0)=='0') {
        	message = response.substring(1);
        	if(callbacks!=null)
				callbacks.onLogoutError(false,message);
        	return;
        }
        
        try {
        	jObject = new JSONObject(response.substring(1));
			status = jObject.getString("status");
			// A null or missing message becomes the fallback text. If parsing fails, message and
			// status both stay null, so onLogoutError receives a null message.
			message = jObject.isNull("message") ? "Invalid response from server" : jObject.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The success check ignores case, while not_authenticated below must match exactly.
        if(status != null &&  status.toLowerCase().equals("success")) {	
        	if(callbacks!=null)
				callbacks.onLogoutSuccess(message);
        } else {
        	boolean isSessionExpired = ((status!=null) && (status.equals("not_authenticated")));
        	if(callbacks!=null)
				callbacks.onLogoutError(isSessionExpired,message);
        }
    }
	
	public void logout() {
        LogoutTask logoutTask = new LogoutTask();
        logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof LogoutCallbacks) {
			callbacks = (LogoutCallbacks) context;
		} else {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so a logout still in flight reports to
		// the newly attached activity.
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

}
