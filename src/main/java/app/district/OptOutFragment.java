/*
 * Sends an opt-out update for one property as a PUT on a pool thread and only logs the reply.
 * sendOptOut builds the parameters from the user id of the session AppContext holds at call time,
 * then starts PropertyUpdateTask. No listener is notified, and the lifecycle overrides do nothing
 * beyond retaining the instance.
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

public class OptOutFragment extends Fragment
{

	public OptOutFragment() {

	}

	public void sendOptOut(String propertyId) {
		HashMap<String, String>params = new HashMap<String,String>();
		params.put("update-type", "opt_out");
		params.put("user-id", AppContext.getSession().getUserId());

		PropertyUpdateTask updater = new PropertyUpdateTask(propertyId, params);
		// The thread pool executor lets several opt-out requests run at the same time.
		updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	private class PropertyUpdateTask extends AsyncTask {
		private String propertyId;
		private HashMap params;

		PropertyUpdateTask(String propertyId, HashMap params) {
			this.propertyId = propertyId;
			this.params = params;
		}

		@Override
		protected String doInBackground(Object... objects) {
			String url = "https://service.example/api/v3/property/" + propertyId;
			ApiClient client = new ApiClient(url);
			return client.sendPut(params, 3);
		}

		/**
		 * The reply is only logged; whether it reports a failure is not examined.
		 */
		protected void handleResponse(String  response) {
			super.onPostExecute(response);
			AppUtils.logLongMessage("Response: "+response);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleResponse((String) o);
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
