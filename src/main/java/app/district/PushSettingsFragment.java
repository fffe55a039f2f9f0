/*
 * Updates this device's push notification setting on the server and reports the outcome to the
 * host activity. updatePushStatus builds the parameters from AppContext's device id and push
 * token, then starts SettingsUpdateTask on the thread pool. The task PUTs them to the current
 * user's resource and passes the reply to parseUpdateResponse on the main thread. That method
 * calls exactly one PushSettingsListener method, which the retained fragment holds only while
 * attached.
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

public class PushSettingsFragment extends Fragment {

	public interface PushSettingsListener {
		void onSuccess(String message, String pushStatus);
		void onFailure(boolean shouldLogin, String message);
	}

	private PushSettingsListener listener;

	public PushSettingsFragment() {

	}

	/**
	 * A success status is compared ignoring case, but not_authenticated must match exactly, so
	 * "NOT_AUTHENTICATED" yields onFailure(false, message). An unparsable body leaves status null
	 * and reports onFailure(false, "Invalid response from server").
	 */
	private void parseUpdateResponse(String response) {
		// the first character is a status flag; '0' means the request failed
		if (response.charAt(0) == '0') {
			String error = response.substring(1);
			if (listener != null) {
				listener.onFailure(false, error);
			}
			return;
		}

		JSONObject dataObj = null;
		String status = null;
		String message = "Invalid response from server";
		try {
			dataObj = new JSONObject(response.substring(1));
			status = dataObj.getString("status");
			// If parsing fails before this line, message keeps the fallback text.
			message = dataObj.isNull("message")?"Invalid response from server":dataObj.getString("message");
		}catch (JSONException e) {
			e.printStackTrace();
		}

		if (status != null && status.toLowerCase().equals("success")) {
			String pushStatus = "";
			try {
				// A missing or null push_status reaches onSuccess as an empty string.
				pushStatus = dataObj.isNull("push_status")?"":dataObj.getString("push_status");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (listener != null) {
				listener.onSuccess(message, pushStatus);
			}
		} else {
			boolean shouldLogin = false;
			if (status != null && status.equals("not_authenticated")) {
				shouldLogin = true;
			}

			if (listener != null) {
				listener.onFailure(shouldLogin, message);
			}
		}
	}

	public void updatePushStatus(String pushStatus) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("device_id", AppContext.deviceId);
		// device_token is sent only when the push token is non-null and non-empty.
		if (AppContext.getPushToken() != null && !AppContext.getPushToken().equals("")) {
			params.put("device_token", AppContext.getPushToken());
		}
		params.put("action", "update_pushsettings");
		params.put("push_status", pushStatus);

		SettingsUpdateTask updater = new SettingsUpdateTask(params);
		updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class SettingsUpdateTask extends AsyncTask {
		private HashMap params;

		SettingsUpdateTask (HashMap params) {
			this.params = params;
		}

		@Override
		protected String doInBackground(Object... objects) {
			// The user id is read from the session when the task runs on the pool thread, not when
			// updatePushStatus was called.
			String url = "https://service.example/api/v3/user/" + AppContext.getSession().getUserId();
			ApiClient client = new ApiClient(url);
			return client.sendPut(params, 3);
		}

		protected void handleResponse(String response) {
			super.onPostExecute(response);
			AppUtils.logLongMessage(response);

			parseUpdateResponse(response);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleResponse((String) o);
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		if (!(activity instanceof PushSettingsListener)) {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}
		listener = (PushSettingsListener)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Replies that arrive after detaching are dropped by the null checks in
		// parseUpdateResponse.
		listener = null;
	}
}
