package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.Category;

import com.melleza.activities.CategoryListActivity;
import com.melleza.activities.DistrictLandingActivity;
import com.melleza.activities.MerchantListActivity;
import com.melleza.activities.OffersListActivity;
import com.melleza.activities.SplashActivity;
import com.melleza.activities.SubCategoryListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MerchantsAndOffersTest extends AppTestCase {

    /** Starts the app as ana's returning install and waits for the landing screen's district. */
    private DistrictLandingActivity landing() {
        grantLocation();
        app.getSharedPreferences("melleza_preferences", 0).edit().putBoolean("has_previous_login", true)
                .putString("last_login_email", "ana@example.com").putInt("last_login_type", 1).apply();
        Robolectric.buildActivity(SplashActivity.class).setup();
        DistrictLandingActivity landing = next(DistrictLandingActivity.class);
        waitFor(() -> ((TextView) landing.findViewById(R.id.districtName)).getText().length() > 0);
        return landing;
    }

    /** Taps the menu button and then the entry of the popup menu that reads label. */
    private void tapMenu(Activity activity, int button, String label) {
        activity.findViewById(button).performClick();
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView menu = find(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            if (label.equals(((Category) menu.getItemAtPosition(i)).getName())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu entry " + label);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row at position once the list has laid it out (scrolled to it). */
    private View row(RecyclerView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown texts of a view and its children, joined with "|". */
    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void waitForCount(RecyclerView list, int count) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
    }

    // ---------------------------------------------------------------- categories and sub-categories

    @Test
    public void categoriesListTheDistrictsCategoriesAfterAnAllRow() {
        DistrictLandingActivity landing = landing();
        tapMenu(landing, R.id.imageMenu, "Offers");
        CategoryListActivity offers = next(CategoryListActivity.class);
        RecyclerView list = offers.findViewById(R.id.rv_categories);
        waitForCount(list, 2);
        assertEquals("ALL|3", text(row(list, 0)));
        assertEquals("Dining|3", text(row(list, 1)));
        row(list, 1).performClick();
        OffersListActivity dining = next(OffersListActivity.class);
        assertEquals("Dining", ((TextView) dining.findViewById(R.id.header_title)).getText().toString());

        tapMenu(landing, R.id.imageMenu, "Merchants");
        CategoryListActivity merchants = next(CategoryListActivity.class);
        RecyclerView categories = merchants.findViewById(R.id.rv_categories);
        waitForCount(categories, 3);
        assertEquals("ALL|3", text(row(categories, 0)));
        assertEquals("Shopping|1", text(row(categories, 2)));
        row(categories, 2).performClick();
        next(SubCategoryListActivity.class);
        row(categories, 0).performClick();
        MerchantListActivity all = next(MerchantListActivity.class);
        waitForCount(all.findViewById(R.id.recyclerView), 5);
    }

    @Test
    public void withoutCategoriesTheFullListOpens() throws Exception {
        DistrictLandingActivity landing = landing();
        for (int i = 0; i < 4; i++) {
            backend.data().getJSONArray("properties").getJSONObject(i).put("promos", new JSONArray());
        }
        tapMenu(landing, R.id.imageMenu, "Offers");
        CategoryListActivity categories = next(CategoryListActivity.class);
        OffersListActivity offers = next(OffersListActivity.class);
        assertTrue(categories.isFinishing());
        assertEquals("All", ((TextView) offers.findViewById(R.id.header_title)).getText().toString());
        TextView empty = offers.findViewById(R.id.show_offers_empty_list);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }
}
