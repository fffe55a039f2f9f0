/*
 * Fetches subcategories with a GET on a pool thread and hands the parsed items and a total count
 * to the host activity. loadSubcategories logs the parameters and starts SubcategoryTask, whose
 * onPostExecute passes the reply to parseSubcategoryResponse on the main thread. The parser turns
 * each JSON entry into a SubCategoryItem and calls exactly one SubcategoryListener method while a
 * listener is attached. The instance is retained across configuration changes, so totalCount
 * survives between loads.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.SubCategoryItem;

public class SubcategoryFragment extends Fragment {

	/**
	 * Kept between requests. A reply without a readable total_count leaves the previous value in
	 * place (0 before any load) and still reports it.
	 */
	private int totalCount;

	public interface SubcategoryListener {
		void onSubcategoriesLoaded(ArrayList<SubCategoryItem> subCategories, int totalCount);
		void onError(boolean shouldLogin, String message);
	}

	private SubcategoryListener listener;


	private void parseSubcategoryResponse(String response) {
		// the first character is a status flag; '0' means the request failed
		if (response.charAt(0) == '0') {
			String error = response.substring(1);
			if (listener != null) {
				listener.onError(false, error);
			}
			return;
		}

		JSONObject dataObj = null;
		String status = null;
		try {
			dataObj = new JSONObject(response.substring(1));
			status = dataObj.getString("status");
			// This is read after status, so a missing total_count throws only once status is set.
			// A success reply then still goes through with the old totalCount.
			totalCount = dataObj.getInt("total_count");
		}catch (JSONException e) {
			e.printStackTrace();
		}

		if (status != null && status.toLowerCase().equals("success")) {
			JSONArray subList = null;
			try {
				subList = dataObj.getJSONArray("subcategory_list");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Stays null, and reaches the listener as null, when subcategory_list is absent or not
			// an array. An empty array gives an empty list.
			ArrayList<SubCategoryItem> items = null;
			if (subList != null) {
				items = new ArrayList<>();

				for (int i = 0; i < subList.length(); i++) {
					JSONObject subItem = null;
					try {
						subItem = subList.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (subItem != null) {
						SubCategoryItem newItem = new SubCategoryItem();
						try {
							newItem.setId(subItem.isNull("subcategory_id")?0:subItem.getInt("subcategory_id"));
							newItem.setName(subItem.isNull("subcategory_name")?"":subItem.getString("subcategory_name"));
							newItem.setCount(subItem.isNull("count")?0:subItem.getInt("count"));
							newItem.setImage(subItem.isNull("subcategory_image")?"":subItem.getString("subcategory_image"));

							// An item is added only after every field has parsed. An entry whose
							// subcategory_id is text such as "abc" is therefore skipped rather
							// than added half-filled.
							items.add(newItem);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			}

			if (listener != null) {
				listener.onSubcategoriesLoaded(items, totalCount);
			}
		} else {
			boolean shouldLogin = false;
			String message = "Invalid response from server";
			if (status != null) {
				// Only this exact status asks the host to log in again; any other failure passes
				// false.
				if (status.equals("not_authenticated")) {
					shouldLogin = true;
				}
			}

			try {
				if (dataObj != null && !dataObj.isNull("message")) {
					message = dataObj.getString("message");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (listener != null) {
				listener.onError(shouldLogin, message);
			}
		}
	}

	private class SubcategoryTask extends AsyncTask {
		private HashMap params;

		SubcategoryTask(HashMap params) {
			this.params = params;
		}

		@Override
		protected String doInBackground(Object... objects) {
			String url = "https://service.example/api/v3/subcategory";
			ApiClient client = new ApiClient(url);
			return client.sendGet(params, 1);
		}

		protected void handleResponse(String r) {
			super.onPostExecute(r);

			AppUtils.logLongMessage(r);

			parseSubcategoryResponse(r);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleResponse((String) o);
		}
	}

	public void loadSubcategories(HashMap params) {
		AppUtils.logLongMessage(params.toString());
		SubcategoryTask task = new SubcategoryTask(params);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		if (!(activity instanceof SubcategoryListener)) {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}
		listener = (SubcategoryListener)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
}
