/*
 * Sends a login request off the main thread and turns the server's reply into a stored user
 * session and a callback to the host activity. login() logs a copy of the parameters and starts
 * LoginTask. LoginTask posts them in the background, then hands the raw reply to handleResponse on
 * the main thread. handleResponse installs a new UserProfile and auth token in AppContext, fills
 * the profile, and reports through the LoginCallbacks captured in onAttach. The instance is
 * retained across configuration changes and clears its callbacks in onDetach, so a reply arriving
 * while detached still updates the session but reaches no listener.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.model.UserProfile;
import app.network.ApiClient;
import com.melleza.core.AppContext;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
	
	public interface LoginCallbacks {
	    void onLoginSuccess(String message,String districtId);

	    void onLoginError(String message);
	}

	private LoginCallbacks callbacks;

	private class LoginTask extends AsyncTask<Void, Void, String> {

		private HashMap<String, String> params;
		
		LoginTask(HashMap<String, String> params)
		{
			this.params = params;
		}
		
        protected String doInBackground(Void ... arg0) {
    		String BASE_URL = "https://api.example/api/v3/login";
    		ApiClient apiClient = new ApiClient(BASE_URL);
            return apiClient.sendPost(this.params, 3);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            handleResponse(result);
        }
	}
	
	/**
	 * Expects a non-empty reply whose first character is a status flag and whose remainder is
	 * JSON. Success is reported only when status equals "success", ignoring case, and user_details
	 * is an object. A success status without user_details falls through to onLoginError with the
	 * server's message, so {"status":"SUCCESS","message":"ok"} ends in onLoginError("ok").
	 */
	private void handleResponse(String response)
    {
        String message = "Invalid response from server";
        String districtId = "-1";
        String status = null;
        JSONObject jObject = null;
        
        // A leading '0' marks a failed request; the rest is the error text.
        if(response.charAt(0)=='0') {
        	message = response.substring(1);
        	if(callbacks!=null)
				callbacks.onLoginError(message);
        	return;
        }
        
        try {
        	// If the body isn't JSON or has no status, status stays null and the else branch
        	// reports an error. That error uses the server's message when the body parsed and
        	// carries one, and the fallback text otherwise.
        	jObject = new JSONObject(response.substring(1));
			status = jObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if(status != null &&  status.toLowerCase().equals("success")) {
        	
        	UserProfile profile = new UserProfile();
        	// The profile becomes the session before any field is read, so it stays in AppContext
        	// even when this reply ends in onLoginError.
        	AppContext.setSession(profile);
        	JSONObject profileObject = null;
        	
        	try
            {
        		// The top-level user_id is set first and then overwritten by user_details.user_id
        		// when that object is present.
        		profile.setUserId((jObject.isNull("user_id") ? "0" : jObject.getString("user_id")));
        		AppContext.setAuthToken((jObject.isNull("token_session") ? "" : jObject.getString("token_session")));
        		profileObject = jObject.isNull("user_details") ? null : jObject.getJSONObject("user_details");
        		districtId =  (jObject.isNull("district_id") ? "0" : jObject.getString("district_id"));
        		message = jObject.isNull("message") ? "Invalid response from server" : jObject.getString("message");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        	
        	if(profileObject!=null) {
        		try {
        			profile.setUserId((profileObject.isNull("user_id") ? "0" : profileObject.getString("user_id")));
        			profile.setUserName((profileObject.isNull("user_name") ? "" : profileObject.getString("user_name")));
        			profile.setEmail((profileObject.isNull("email") ? "" : profileObject.getString("email")));
        			// Only a case-insensitive "yes" counts as recurring; a null, missing or other
        			// value gives false.
        			profile.setRecurring((profileObject.isNull("is_recurring") ? "no" : profileObject.getString("is_recurring")).toLowerCase().equals("yes"));
        			profile.setDeletedAt((profileObject.isNull("deleted_at") ? "" : profileObject.getString("deleted_at")));
        			profile.setCreatedAt((profileObject.isNull("created_at") ? "" : profileObject.getString("created_at")));
        			profile.setUpdatedAt((profileObject.isNull("updated_at") ? "" : profileObject.getString("updated_at")));		
        		} catch (JSONException e) {
                    e.printStackTrace();
                }
        		
        		if(callbacks!=null)
					callbacks.onLoginSuccess(message,districtId);
        		return;
        	}
        } else {
        	if(jObject!=null){
        		try{
        			if(!jObject.isNull("message")) {
        				message = jObject.getString("message");
        			}	
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	}
        }
        
        if(callbacks!=null)
			callbacks.onLoginError(message);
    }
	
	/**
	 * execute() uses AsyncTask's default serial executor, so overlapping login calls run one after
	 * another rather than in parallel.
	 */
	public void login(HashMap<String, String> params) {
		// Keep the username, the login credential, out of the log.
		HashMap<String, String> loggedParams = new HashMap<>(params);
		loggedParams.remove("username");
		AppUtils.logLongMessage((new JSONObject(loggedParams)).toString());
        LoginTask loginTask = new LoginTask(params);
        loginTask.execute();
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof LoginCallbacks) {
			callbacks = (LoginCallbacks) context;
		} else {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
    
	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

}
