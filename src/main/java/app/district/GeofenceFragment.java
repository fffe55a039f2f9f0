/*
 * Sends the signed-in user's geofence alert setting to the server and reports the outcome to the
 * host activity. updateGeofence builds the request parameters and starts GeofenceUpdateTask, which
 * issues a PUT on a pool thread. Its onPostExecute runs on the main thread and passes the raw
 * reply to handleResponse, which calls at most one GeofenceCallbacks method. The host is held in
 * callbacks from onAttach to onDetach. The retained instance keeps a running task's fragment alive
 * across activity re-creation.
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

public class GeofenceFragment extends Fragment {
	/**
	 * Implemented by the host activity; onAttach throws for any context that does not implement
	 * it.
	 */
	public interface GeofenceCallbacks {

	    void onGeofenceUpdated(String message, String alertStatus);

	    /**
	     * isSessionExpired is true only when the server status is exactly not_authenticated; a
	     * reply that starts with '0' always passes false.
	     */
	    void onGeofenceError(boolean isSessionExpired,String message);
	}

	/**
	 * Null while detached; every delivery checks it first, so a reply that arrives with no host
	 * attached is dropped.
	 */
	private GeofenceCallbacks callbacks;
	
	private class GeofenceUpdateTask extends AsyncTask<Void, Void, String> {

		private HashMap<String, String> params;
		
		GeofenceUpdateTask(HashMap<String, String> params)
		{
			this.params = params;
		}
		
        protected String doInBackground(Void ... arg0) {
    		// The user id is read on the worker thread when the task runs, so the URL uses
    		// whichever session is current at that moment.
    		ApiClient apiClient = new ApiClient("https://api.example/api/v3/user/" + AppContext.getSession().getUserId());
    		return apiClient.sendPut(this.params, 3);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            // Runs on the main thread, so both callbacks reach the activity on the UI thread.
            handleResponse(result);
        }
	}
	
	private void handleResponse(String response)
    {
		String message = null;
        String alertStatus = "";
        String status = null;
        JSONObject jObject = null;
        
        // A leading '0' marks a failed request; the rest is the error text.
        if(response.charAt(0)=='0') {
        	message = response.substring(1);
        	if(callbacks!=null)
				callbacks.onGeofenceError(false,message);
        	return;
        }
        
        try {
        	// Skips the first character, which is the marker checked above, and parses the rest as
        	// JSON.
        	jObject = new JSONObject(response.substring(1));
			status = jObject.getString("status");
			message = jObject.isNull("message") ? "Invalid response from server" : jObject.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The success check ignores case, so SUCCESS also counts; a parse failure or missing
        // status leaves status null and takes the error branch.
        if(status != null &&  status.toLowerCase().equals("success")) {
        	try
            {
        		// alertStatus stays "" when geofence_alert_status is absent or null, so
        		// onGeofenceUpdated never receives a null alertStatus.
        		if(!jObject.isNull("geofence_alert_status")) {
        			alertStatus = jObject.getString("geofence_alert_status");
        		}
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        	
        	if(callbacks!=null)
				callbacks.onGeofenceUpdated(message,alertStatus);
        } else {
        	// Unlike the success check, this comparison is case-sensitive.
        	boolean isSessionExpired = ((status!=null) && (status.equals("not_authenticated")));
        	if(callbacks!=null)
				callbacks.onGeofenceError(isSessionExpired,message);
        }
    }
	
	public void updateGeofence(String alertStatus) {
		HashMap<String, String> params = new HashMap();
        params.put("device_id", AppContext.deviceId);
        // device_token is sent only when the push token is non-null and non-empty.
        if(AppContext.getPushToken() != null && !AppContext.getPushToken().equals("")) {
        	params.put("device_token", AppContext.getPushToken());
        }
		params.put("action", "update_geofence_settings");
        params.put("geofence_alert_status", alertStatus);

        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new GeofenceUpdateTask(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof GeofenceCallbacks) {
			callbacks = (GeofenceCallbacks) context;
		} else {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so a task started before re-creation
		// still delivers to the activity attached afterwards.
		setRetainInstance(true);
	}
    
	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

}
