/*
 * Fetches categories from the category endpoint in the background and passes the parsed list and
 * the server's total to the hosting activity. fetchCategories logs the caller's parameters and
 * starts a CategoriesFetchTask. Its reply arrives on the main thread and goes through
 * handleResponse, which fills Category objects from category_list and calls exactly one
 * CategoriesCallback method. The total is kept in the totalCount field, which lives as long as the
 * retained fragment and so carries over between fetches. The listener is set in onAttach and
 * cleared in onDetach, and callbacks are skipped while it is null.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.model.Category;
import app.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends Fragment {

    /**
     * Overwritten only when a reply's total_count reads as an int. Otherwise the value from an
     * earlier reply, or 0 before any reply, is reported.
     */
    private int totalCount;
    private CategoriesCallback listener;

    public interface CategoriesCallback {
        /**
         * result is null when a success reply has no category_list array.
         */
        void onCategoriesLoaded(ArrayList result, int total);
        void onCategoriesError(boolean not_authenticated, String message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CategoriesCallback) {
            listener = (CategoriesCallback) context;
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

        // Retained so a fetch started before a configuration change still reports to the
        // re-attached activity and keeps totalCount.
        setRetainInstance(true);
    }

    // Function to fetch categories
    public void fetchCategories(HashMap params) {
        AppUtils.logLongMessage(params.toString());
        CategoriesFetchTask categoriesFetchTask = new CategoriesFetchTask(params);
        // Runs on the thread pool, so concurrent fetches may complete in any order, and all of
        // them write the same totalCount field.
        categoriesFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void handleResponse(String result) {
        // the first character is a result code; '0' means the request failed
        // and the rest of the text is the error message

        char code = result.charAt(0);
        // result must be non-empty, since charAt(0) throws on an empty string.
        String response = result.substring(1);

        if (code == '0') {
            if (listener != null) {
                listener.onCategoriesError(false, response);
            }
            return;
        }

        String status = null;

        JSONObject data_object = null;
        JSONArray data_array = null;
        ArrayList<Category> categories = null;

        //parse the response
        try {
            // looks like a valid json object is returned
            data_object = new JSONObject(response);
            status = data_object.getString("status");
            // Example: {"status":"success","category_list":[]} has no total_count, so getInt
            // throws after status is set. The success path still runs and reports an empty list
            // with the previous totalCount.
            totalCount = data_object.getInt("total_count");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (status != null && status.toLowerCase().equals("success")) {
            try {
                data_array = data_object.getJSONArray("category_list");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Without a category_list array, the callback receives null rather than an empty list.
            if (data_array != null) {
                categories = new ArrayList<>();

                for (int i=0; i<data_array.length(); i++) {
                    JSONObject object = null;
                    try {
                        object = data_array.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (object != null) {
                        // The add is inside this try. So an entry with, say, a non-numeric count
                        // is dropped entirely instead of being added half-filled.
                        try {
                            Category category = new Category();
                            category.setId(object.isNull("category_id") ? 0 : object.getInt("category_id"));
                            category.setName(object.isNull("category_name") ? "" : object.getString("category_name"));
                            category.setCount(object.isNull("count") ? 0 : object.getInt("count"));
                            category.setImage(object.isNull("category_image") ? "" : object.getString("category_image"));
                            category.setSubCategoryCount(object.isNull("sub_category_count") ? 0 : object.getInt("sub_category_count"));

                            categories.add(category);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (listener != null) {
                listener.onCategoriesLoaded(categories, totalCount);
            }
        } else {
            boolean not_authenticated = false;
            if (status != null) {
                // Case-sensitive, unlike the success test above.
                if (status.equals("not_authenticated")) {
                    not_authenticated = true;
                }
            }
            // Kept when the reply was not JSON or has no message, for example a plain
            // {"status":"fail"}.
            String error = "Invalid response from server";
            if (data_object != null) {
                try {
                    if (!data_object.isNull("message")) {
                        error = data_object.getString("message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (listener != null) {
                listener.onCategoriesError(not_authenticated, error);
            }
        }
    }

    private class  CategoriesFetchTask extends AsyncTask<Object, Void, String> {
        private HashMap params;
        CategoriesFetchTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... param) {
            ApiClient client = new ApiClient("https://service.example/api/v3/category");
            return  client.sendGet(this.params, 1);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected void deliverResult(String result){
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            handleResponse(result);
        }
    }
}
