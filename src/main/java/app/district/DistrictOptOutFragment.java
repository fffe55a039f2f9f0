/*
 * Sends a PUT with action opt_out to a district's URL on a background thread and only logs the
 * reply. optOut passes the district id as the task's execution argument, which the task reads back
 * as objects[0]. With no listener, the caller receives neither a result nor an error.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import app.base.AppUtils;
import app.network.ApiClient;

public class DistrictOptOutFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void optOut(String districtId) {
        new OptOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, districtId);
    }

    private class OptOutTask extends AsyncTask {

        @Override
        protected String doInBackground(Object... objects) {
            // objects[0] is the id given to optOut, concatenated into the path as is.
            ApiClient client = new ApiClient("https://tours.example/api/v3/district/" + objects[0]);
            HashMap params = new HashMap();
            params.put("action", "opt_out");
            return client.sendPut(params, 3);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResponse((String) o);
        }

        protected void handleResponse(String response) {
            super.onPostExecute(response);
            AppUtils.logLongMessage("Response: " + response);
        }
    }
}
