package app.base;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.district.LogoutFragment;
import app.model.Category;
import app.model.District;

import com.melleza.R;
import com.melleza.activities.ActiveToursAndContestsActivity;
import com.melleza.activities.ContestListActivity;
import com.melleza.activities.ContestOfferDetailActivity;
import com.melleza.activities.ContestOffersActivity;
import com.melleza.activities.DistrictLandingActivity;
import com.melleza.activities.DistrictMapViewActivity;
import com.melleza.activities.LoginActivity;
import com.melleza.activities.OfferDetailActivity;
import com.melleza.activities.SettingsActivity;
import com.melleza.activities.SplashActivity;
import com.melleza.activities.ToursListActivity;
import com.melleza.core.AppContext;
import com.melleza.service.LocationRequestService;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base of every screen: stored preferences, the bound location service, dialogs, permissions,
 * toolbar and drawer, the district menu and the navigation between district screens. District
 * screens open through DistrictLandingActivity's "intent_navigate_to" extra, so back from them
 * returns to the landing screen.
 */
public class BaseActivity extends AppCompatActivity implements LogoutFragment.LogoutCallbacks {

    public AppContext appContext;
    protected SharedPreferences prefs;
    protected DrawerLayout drawerLayout;
    protected LocationRequestService locationService;

    private ProgressDialog progressDialog;
    private AlertDialog sessionDialog;
    private Toolbar toolbar;
    private boolean serviceBound;
    /** Request codes already asked in this screen; each permission request is made once. */
    private final HashSet<Integer> requestedPermissions = new HashSet<>();

    private final ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof LocationRequestService.LocationBinder) {
                locationService = ((LocationRequestService.LocationBinder) service).getService();
            }
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };

    /**
     * Foreground pushes from MellezaFirebaseMessagingService. A property push goes to the screen
     * showing offers; any other push is offered in a dialog.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("intent_push_type");
            String beaconId = intent.getStringExtra("intent_beacon_id");
            String promoId = intent.getStringExtra("intent_promo_id");

            if ("property".equals(type) && BaseActivity.this instanceof OfferDetailActivity) {
                ((OfferDetailActivity) BaseActivity.this).requestPropertyVisit(Integer.parseInt(intent.getStringExtra("intent_push_item_id")), beaconId, promoId);
            } else if ("property".equals(type) && BaseActivity.this instanceof ContestOffersActivity) {
                ((ContestOffersActivity) BaseActivity.this).onPropertyResult(Integer.parseInt(intent.getStringExtra("intent_push_item_id")), beaconId, promoId);
            } else if ("property".equals(type) && BaseActivity.this instanceof ContestOfferDetailActivity) {
                ((ContestOfferDetailActivity) BaseActivity.this).onPropertyResult(Integer.parseInt(intent.getStringExtra("intent_push_item_id")), beaconId, promoId);
            } else {
                showPushDialog(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (AppContext) getApplication();
        prefs = getSharedPreferences("melleza_preferences", MODE_PRIVATE);
        serviceBound = bindService(new Intent(this, LocationRequestService.class), locationConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("intent_notification"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        if (serviceBound) {
            unbindService(locationConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    /**
     * Back goes through here; screens override it to close their drawer or clean up first.
     */
    public void navigateBack() {
        finish();
    }

    /**
     * Called once the location service is bound; locationService is set by then.
     */
    public void onServiceReady() {
    }

    // ------------------------------------------------------------------ session

    /**
     * Without a session (e.g. after the process was restarted) the splash screen is opened to
     * log in again and this screen finishes. Callers return at once when this answers true.
     */
    public boolean isLoggedOut() {
        if (AppContext.getSession() != null) {
            return false;
        }
        Intent splashIntent = new Intent(this, SplashActivity.class);
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(splashIntent);
        finish();
        return true;
    }

    /**
     * Stores what SplashActivity reads to log in again automatically, and the token that beacon
     * reports carry.
     */
    public void saveLoginPrefs(String email, int loginType) {
        prefs.edit()
                .putBoolean("has_previous_login", true)
                .putString("last_login_email", email)
                .putInt("last_login_type", loginType)
                .putString("last_login_token", AppContext.getAuthToken())
                .apply();
    }

    public void clearLoginData() {
        AppContext.setSession(null);
        AppContext.setAuthToken(null);
        prefs.edit()
                .remove("has_previous_login")
                .remove("last_login_email")
                .remove("last_login_type")
                .remove("last_login_token")
                .remove("last_login_district_id")
                .apply();
    }

    /**
     * Clears the stored log-in and opens the log-in screen as a new task, with the last email
     * filled in.
     */
    private void openLoginScreen() {
        String lastLoginEmail = prefs.getString("last_login_email", "");
        clearLoginData();
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("intent_last_login_email", lastLoginEmail);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        finish();
    }

    /**
     * One dialog at a time, however many requests report the expired session.
     */
    public void showSessionExpiredDialog(String message) {
        if (sessionDialog != null && sessionDialog.isShowing()) {
            return;
        }
        sessionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLoginScreen();
                    }
                })
                .show();
    }

    /**
     * Ends the session on the server through LogoutFragment; the answer arrives in
     * onLogoutSuccess or onLogoutError.
     */
    private void logout() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LogoutFragment logoutFragment = (LogoutFragment) fragmentManager.findFragmentByTag("session_fragment");
        if (logoutFragment == null) {
            logoutFragment = new LogoutFragment();
            fragmentManager.beginTransaction().add(logoutFragment, "session_fragment").commitNow();
        }
        showProgress();
        logoutFragment.logout();
    }

    @Override
    public void onLogoutSuccess(String message) {
        hideProgress();
        openLoginScreen();
    }

    @Override
    public void onLogoutError(boolean isSessionExpired, String message) {
        hideProgress();
        if (isSessionExpired) {
            showSessionExpiredDialog(message);
        } else {
            showErrorDialog(message, false);
        }
    }

    // ------------------------------------------------------------------ dialogs

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.base_progress_message));
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * With finishOnOk the screen closes when the dialog is acknowledged.
     */
    public void showErrorDialog(String message, final boolean finishOnOk) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnOk) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * The message text of a foreground push is kept in AppContext's push message by the messaging
     * service. View opens the push the way a tapped notification does.
     */
    private void showPushDialog(final Intent push) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(AppContext.getPushMessage())
                .setNegativeButton(R.string.base_push_close, null)
                .setPositiveButton(R.string.base_push_view, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent pushIntent;
                        if (prefs.getInt("last_login_district_id", -1) > 0) {
                            pushIntent = new Intent(BaseActivity.this, DistrictLandingActivity.class);
                        } else {
                            pushIntent = new Intent(BaseActivity.this, DistrictMapViewActivity.class);
                        }
                        pushIntent.putExtras(push);
                        pushIntent.putExtra("intent_push_clicked", true);
                        pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(pushIntent);
                    }
                })
                .show();
    }

    // ------------------------------------------------------------------ permissions

    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Answers 101 when the permission is held; otherwise asks for it under requestCode (once per
     * screen) and answers 102. The result comes back in onPermissionGranted / onPermissionDenied.
     */
    public int checkOrRequestPermission(String permission, int requestCode) {
        if (isPermissionGranted(permission)) {
            return 101;
        }
        requestPermissionOnce(new String[]{permission}, requestCode);
        return 102;
    }

    public boolean hasLocationPermissions() {
        return isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) && isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Background location is a permission of its own from Android 10 (Q).
     */
    public boolean hasBackgroundLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public void requestLocationPermissions() {
        requestPermissionOnce(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 501);
    }

    public void requestBackgroundLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissionOnce(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 502);
        }
    }

    /**
     * Beacon scanning needs the Bluetooth permissions asked at run time from Android 12 (S).
     */
    public void requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !(isPermissionGranted(Manifest.permission.BLUETOOTH_SCAN) && isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT))) {
            requestPermissionOnce(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 503);
        }
    }

    /**
     * Asks for the next missing permission: location, then background location, then Bluetooth.
     * Screens call it again after every answer; as each request is made only once, the sequence
     * ends by itself.
     */
    public void requestRequiredPermissions() {
        if (!hasLocationPermissions()) {
            requestLocationPermissions();
        } else if (!hasBackgroundLocationPermission() && !requestedPermissions.contains(502)) {
            requestBackgroundLocation();
        } else {
            requestBluetoothPermissions();
        }
    }

    private void requestPermissionOnce(String[] permissions, int requestCode) {
        if (requestedPermissions.add(requestCode)) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request comes back with no results and counts as denied.
        if (grantResults.length == 0) {
            onPermissionDenied(requestCode, false);
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // No rationale to show means the user chose "don't ask again".
                onPermissionDenied(requestCode, !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]));
                return;
            }
        }
        onPermissionGranted(requestCode);
    }

    public void onPermissionGranted(int requestCode) {
    }

    public void onPermissionDenied(int requestCode, boolean doNotAskAgain) {
    }

    // ------------------------------------------------------------------ views

    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void applyStatusBarColor(int color) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
    }

    /**
     * Uses the Toolbar of the screen's layout: the title, and the icon as its navigation button.
     */
    public void setupToolbar(String title, int icon, View.OnClickListener listener) {
        toolbar = findToolbar(findViewById(android.R.id.content));
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(listener);
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    private Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Puts the screen's layout (set before this call) into a DrawerLayout whose start drawer lists
     * the screens nothing else opens and the log-out. A disabled drawer stays closed, but
     * drawerLayout is set either way.
     */
    public void setupDrawer(boolean enabled) {
        ViewGroup content = findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.base_drawer, content, false);
        content.removeView(screen);
        ((FrameLayout) drawerLayout.findViewById(R.id.base_drawer_content)).addView(screen);
        content.addView(drawerLayout);

        ListView drawerList = drawerLayout.findViewById(R.id.base_drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.base_menu_item, getResources().getStringArray(R.array.base_drawer_entries)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // Positions follow the base_drawer_entries array.
                if (position == 0) {
                    startActivity(new Intent(BaseActivity.this, ActiveToursAndContestsActivity.class));
                } else if (position == 1) {
                    startActivity(new Intent(BaseActivity.this, SettingsActivity.class));
                } else if (position == 2) {
                    logout();
                }
            }
        });
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // ------------------------------------------------------------------ district menu

    /**
     * Menu entries for the district's content; each entry carries its code (701 to 709) as id.
     */
    public ArrayList<Category> buildMenuItems(District district) {
        ArrayList<Category> items = new ArrayList<>();
        addMenuItem(items, 701, R.string.base_menu_home);
        if (district.getEventCount() > 0 || (district.getEventsUrl() != null && !district.getEventsUrl().isEmpty())) {
            addMenuItem(items, 702, R.string.base_menu_events);
        }
        if (district.getOffersCount() > 0) {
            addMenuItem(items, 703, R.string.base_menu_offers);
        }
        if (district.getAttractionCount() > 0) {
            addMenuItem(items, 704, R.string.base_menu_attractions);
        }
        if (district.getBusinessCount() > 0) {
            addMenuItem(items, 705, R.string.base_menu_merchants);
        }
        if (district.getParkingCount() > 0) {
            addMenuItem(items, 706, R.string.base_menu_parking);
        }
        if (district.getContestDistrictCount() > 0) {
            addMenuItem(items, 707, R.string.base_menu_contests);
        }
        if (district.getTourCount() > 0) {
            addMenuItem(items, 708, R.string.base_menu_tours);
        }
        if (district.getDetailsUrl() != null && !district.getDetailsUrl().isEmpty()) {
            addMenuItem(items, 709, R.string.base_menu_about);
        }
        return items;
    }

    private void addMenuItem(ArrayList<Category> items, int code, int label) {
        Category item = new Category();
        item.setId(code);
        item.setName(getString(label));
        items.add(item);
    }

    /**
     * Shows each menu entry's name.
     */
    public BaseAdapter createMenuAdapter(ArrayList items) {
        return new ArrayAdapter<Category>(this, R.layout.base_menu_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView label = (TextView) super.getView(position, convertView, parent);
                label.setText(getItem(position).getName());
                return label;
            }
        };
    }

    // ------------------------------------------------------------------ navigation

    /**
     * Returns to the district landing screen, closing the screens above it, and has it open the
     * screen named by navigateTo (empty for none).
     */
    private Intent landingIntent(String navigateTo) {
        Intent intent = new Intent(this, DistrictLandingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intent_navigate_to", navigateTo);
        return intent;
    }

    /**
     * The district screens read the district from appContext.
     */
    private void openDistrictScreen(String navigateTo, District district) {
        appContext.setSelectedDistrict(district);
        startActivity(landingIntent(navigateTo));
    }

    public void openDistrictLanding() {
        startActivity(landingIntent(""));
    }

    /**
     * Menu entry 701.
     */
    public void openDistrictHome() {
        openDistrictLanding();
    }

    /**
     * The landing screen is shown with the message instead of an error dialog.
     */
    public void openDistrictLandingWithMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        openDistrictLanding();
    }

    public void openDistrictLocateMe() {
        startActivity(landingIntent("intent_navigate_locateme"));
    }

    public void openMerchantSearch() {
        startActivity(landingIntent("intent_navigate_merchant"));
    }

    /**
     * With an events URL the events open in a web view, otherwise in the native events list.
     */
    public void openDistrictEvents(int districtId, String districtName, String eventsUrl) {
        Intent intent = landingIntent("intent_navigate_events");
        intent.putExtra("intent_district_id", districtId);
        intent.putExtra("intent_district_name", districtName);
        intent.putExtra("intent_district_web_url", eventsUrl);
        startActivity(intent);
    }

    /**
     * type is the menu code: 703 offers, 705 merchants.
     */
    public void openDistrictCategory(int type, District district) {
        appContext.setSelectedDistrict(district);
        Intent intent = landingIntent("intent_navigate_category");
        intent.putExtra("intent_district_type", type);
        startActivity(intent);
    }

    public void openDistrictAttractions(District district) {
        openDistrictScreen("intent_navigate_attractions", district);
    }

    public void openDistrictParking(District district) {
        openDistrictScreen("intent_navigate_parking", district);
    }

    public void openDistrictContests(District district) {
        openDistrictScreen("intent_navigate_contests", district);
    }

    public void openDistrictTours(District district) {
        openDistrictScreen("intent_navigate_tours", district);
    }

    /**
     * The district's details page, shown in a web view.
     */
    public void openDistrictAbout(District district) {
        appContext.setSelectedDistrict(district);
        Intent intent = landingIntent("intent_navigate_about");
        intent.putExtra("intent_district_web_url", district.getDetailsUrl());
        intent.putExtra("intent_district_name", district.getName());
        startActivity(intent);
    }

    /**
     * Opens the district's tours directly, outside the landing screen.
     */
    public void openToursList(District district) {
        appContext.setSelectedDistrict(district);
        startActivity(new Intent(this, ToursListActivity.class));
    }

    /**
     * Opens the district's contests directly, outside the landing screen.
     */
    public void openContestList(District district) {
        appContext.setSelectedDistrict(district);
        startActivity(new Intent(this, ContestListActivity.class));
    }
}
