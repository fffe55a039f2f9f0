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

import app.model.UserProfile;

/// <summary>
/// Registers a new user with the supplied information, and receives the response from the server.
/// </summary>
public class SignUpFragment extends Fragment{

	public interface SignUpListener {
		void onSignUpSuccess(String message);
		void onSignUpFailure(String message);
	}

	private SignUpListener listener;

	public SignUpFragment() {

	}

	/**
	 * Uses the same format as the other requests: a status character, then error text ('0') or a
	 * JSON body. An empty response throws at charAt(0).
	 */
	private void parseSignUpResponse(String response) {

		// the first character is a status flag; '0' means the request failed
		if (response.charAt(0) == '0') {
			String error = response.substring(1);
			if (listener != null) {
				listener.onSignUpFailure(error);
			}
			return;
		}

		JSONObject dataObj = null;
		String status = null;
		String message = "";
		try {
			// Skips the status character before parsing.
			dataObj = new JSONObject(response.substring(1));
			status = dataObj.getString("status");
			message = dataObj.isNull("message")?"Invalid response from server":dataObj.getString("message");
		}catch (JSONException e) {
			e.printStackTrace();
		}

		if (status != null && status.toLowerCase().equals("success")) {
			JSONObject userInfo = null;
			UserProfile session = new UserProfile();
			// The new session is installed before any field is read. It therefore stays in
			// AppContext even when the sign-up is later reported as failed.
			AppContext.setSession(session);

			try {
				// This top-level user_id is overwritten by user_details.user_id when that is
				// present.
				session.setUserId(dataObj.isNull("user_id")?"0":dataObj.getString("user_id"));
				// The token_session value, empty if null, is passed to AppContext.setAuthToken.
				AppContext.setAuthToken(dataObj.isNull("token_session")?"":dataObj.getString("token_session"));
				userInfo = dataObj.isNull("user_details")?null:dataObj.getJSONObject("user_details");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (userInfo == null) {
				// without user details the sign-up is reported as failed
				if (listener != null) {
					listener.onSignUpFailure(message);
				}
				return;
			}

			// A JSONException part-way through leaves the later fields unset, but success is still
			// reported.
			try {
				session.setUserId(userInfo.isNull("user_id")?"0":userInfo.getString("user_id"));
				session.setUserName(userInfo.isNull("user_name")?"":userInfo.getString("user_name"));
				session.setEmail(userInfo.isNull("email")?"":userInfo.getString("email"));
				// Recurring is true only for "yes" in any case. A missing or null value counts as
				// "no".
				String is_recurring = userInfo.isNull("is_recurring")?"no":userInfo.getString("is_recurring");
				session.setRecurring(is_recurring.toLowerCase().equals("yes")?true:false);
				session.setDeletedAt(userInfo.isNull("deleted_at")?"":userInfo.getString("deleted_at"));
				session.setCreatedAt(userInfo.isNull("created_at")?"":userInfo.getString("created_at"));
				session.setUpdatedAt(userInfo.isNull("updated_at")?"":userInfo.getString("updated_at"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (listener != null) {
				listener.onSignUpSuccess(message);
			}
		} else {
			// The message is recomputed because the first parse may have failed before it was set.
			// It is then "" and is replaced by the default text here.
			try {
				if (dataObj == null || dataObj.isNull("message")) {
					message = "Invalid response from server";
				} else {
					message = dataObj.getString("message");
				}
			} catch (Exception e) {
				message = "Invalid response from server";
				e.printStackTrace();
			}
			// response had an error
			if (listener != null) {
				listener.onSignUpFailure(message);
			}
		}
	}

	/**
	 * The map is logged as JSON before it is sent, without the email, the login credential.
	 */
	public void signUp(HashMap map) {
		// Invokes the user registration api on the server
		HashMap loggedMap = new HashMap(map);
		loggedMap.remove("email");
		AppUtils.logLongMessage((new JSONObject(loggedMap)).toString());
		SignUpTask task = new SignUpTask(map);
		// Unlike the other requests, execute() uses AsyncTask's default executor, so this waits
		// behind other tasks started the same way.
		task.execute();
	}

	private class SignUpTask extends AsyncTask{

		private HashMap params;

		SignUpTask (HashMap params) {
			this.params = params;
		}

		@Override
		protected String doInBackground(Object... objects) {
			String url = "https://service.example/api/v3/user";
			ApiClient client = new ApiClient(url);
			return client.sendPost(params, 3);
		}

		protected void handleResponse(String r) {
			super.onPostExecute(r);

			AppUtils.logLongMessage(r);

			parseSignUpResponse(r);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleResponse((String) o);
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// The host activity must implement SignUpListener, or attaching fails immediately.
		if (!(activity instanceof SignUpListener)) {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}

		listener = (SignUpListener)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After this, responses are parsed but reach no listener.
		listener = null;
	}
}
