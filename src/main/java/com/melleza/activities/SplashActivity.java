/*
 * Decides where the app goes after launch and carries push-notification details to the next
 * screen. When the base activity reports its service ready, the screen checks location
 * permissions. If they are missing, it shows a disclosure dialog and asks for foreground and then
 * background location before moving on. A saved previous login starts a silent login through a
 * retained LoginFragment, whose callbacks open the home screen or fall back to the login screen;
 * with no saved login, the login screen opens after one second. Push extras read in onCreate or
 * onNewIntent are copied into whichever screen is started next.
 */
package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;

import app.district.LoginFragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.melleza.R;
import com.melleza.core.AppContext;

import java.util.HashMap;

public class SplashActivity extends BaseActivity implements LoginFragment.LoginCallbacks {

    /**
     * A headless fragment that runs the login request; it is looked up by tag so a recreated
     * activity reuses the one already added.
     */
    private LoginFragment loginFragment;
    /**
     * Read from the launching intent either as a boolean extra or as the text "true"; while false,
     * no push extras are forwarded.
     */
    private boolean pushClicked;
    /**
     * -1 means no item id was supplied.
     */
    private int pushItemId = -1;
    private Handler handler;
    /**
     * These two flags make checkPermissionsAndProceed ask for each permission at most once per
     * activity instance, so re-entering it after a grant moves to the next step instead of asking
     * again.
     */
    private boolean locationRequested = false;
    private boolean backgroundLocationRequested = false;

    /**
     * Kept as one stored instance because proceedToNextScreen posts it with a delay and onDestroy
     * must pass the same object to removeCallbacks.
     */
    private Runnable openLoginTask = new Runnable() {
        @Override
        public void run() {
            openLoginScreen();
        }
    };

    private void proceedToNextScreen() {

        // The stored flag chooses the path: true starts an automatic login, or shows an error
        // dialog when offline; false waits one second and then opens the login screen.
        boolean hasLastLogin = prefs.getBoolean("has_previous_login", false);

        if (hasLastLogin) {
            if (!isNetworkAvailable()) {
                showErrorDialog(getResources().getString(R.string.err_msg_nointernet), false);
            } else {
                autoLoginWithEmail();
            }
        } else {
            handler.postDelayed(openLoginTask, 1000);
        }
    }

    private void openLoginScreen() {

        clearLoginData();

        Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);

        // The parsed pushItemId is forwarded rather than the raw extra, so an id that arrived as a
        // string reaches the next screen as an int.
        if (pushClicked) {
            loginIntent.putExtra("intent_push_clicked", true);
            AppUtils.logLongMessage("PUSH TYPE: " + getIntent().getStringExtra("intent_push_type"));
            loginIntent.putExtra("intent_push_type", getIntent().getStringExtra("intent_push_type"));
            loginIntent.putExtra("intent_push_item_id", pushItemId);
            loginIntent.putExtra("intent_beacon_id", getIntent().getStringExtra("intent_beacon_id"));
            loginIntent.putExtra("intent_promo_id", getIntent().getStringExtra("intent_promo_id"));

        }

        startActivity(loginIntent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private void openHomeScreen() {

        // The token from this login is written to preferences before leaving the splash.
        prefs.edit().putString("last_login_token", AppContext.getAuthToken()).apply();

        Intent homeIntent;
        // A stored district id of 0 or more opens that district's landing page, while the default
        // -1 means none was saved and opens the district map. onLoginSuccess stores only ids above
        // 0.
        if (prefs.getInt("last_login_district_id", -1) >= 0) {
            homeIntent = new Intent(SplashActivity.this, DistrictLandingActivity.class);
        } else {
            homeIntent = new Intent(SplashActivity.this, DistrictMapViewActivity.class);
        }

        if (pushClicked) {
            homeIntent.putExtra("intent_push_clicked", true);
            homeIntent.putExtra("intent_push_type", getIntent().getStringExtra("intent_push_type"));
            homeIntent.putExtra("intent_push_item_id", pushItemId);
            homeIntent.putExtra("intent_beacon_id", getIntent().getStringExtra("intent_beacon_id"));
            homeIntent.putExtra("intent_promo_id", getIntent().getStringExtra("intent_promo_id"));

        }
        homeIntent.putExtra("intent_from_login", true);
        startActivity(homeIntent);
        finish();
    }

    private void setupLoginFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        loginFragment = (LoginFragment) fragmentManager.findFragmentByTag("login_post_fragment");
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
            fragmentManager.beginTransaction()
                    .add(loginFragment, "login_post_fragment")
                    .commit();
        }
        // Forces the add to complete now, so the fragment is attached before requestLogin calls
        // it.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Same parsing as onCreate, applied to an intent delivered to the running instance. Example:
     * string extras "intent_push_clicked"="true" and "intent_push_item_id"="42" fail the typed
     * reads, which return their defaults, and then parse to pushClicked true and pushItemId 42.
     */
    private void readPushExtras(Intent intent) {

        pushClicked = intent.getBooleanExtra("intent_push_clicked", false);
        if (!pushClicked) {
            String clickedExtra = intent.getStringExtra("intent_push_clicked");
            if (!TextUtils.isEmpty(clickedExtra)) {
                pushClicked = Boolean.parseBoolean(clickedExtra);
            }
        }

        pushItemId = intent.getIntExtra("intent_push_item_id", -1);
        if (pushItemId == -1) {
            String itemIdExtra = intent.getStringExtra("intent_push_item_id");
            if (!TextUtils.isEmpty(itemIdExtra)) {
                pushItemId = Integer.parseInt(itemIdExtra);
            }
        }
    }

    private void requestLogin(String emailAddress) {

        HashMap<String, String> params = new HashMap<>();

        // A null or blank email, like a blank latitude or longitude below, is left out of the
        // request rather than sent empty.
        if (emailAddress != null && !emailAddress.equals("")) {
            params.put("username", emailAddress);
        }

        params.put("device_no", AppContext.deviceId);
        params.put("app_version", AppContext.appVersionName);
        params.put("type", "android");
        params.put("os_version", AppContext.osVersion);
        params.put("device_name", AppContext.deviceModel);
        params.put("app_build_no", String.valueOf(AppContext.appVersionCode));

        if (AppContext.currentLatitude != null && !AppContext.currentLatitude.equals("")) {
            params.put("latitude", AppContext.currentLatitude);
        }

        if (AppContext.currentLongitude != null && !AppContext.currentLongitude.equals("")) {
            params.put("longitude", AppContext.currentLongitude);
        }

        loginFragment.login(params);
    }

    private void autoLoginWithEmail() {

        int loginType = prefs.getInt("last_login_type", 0);

        // Only login type 1 is logged in automatically here, using the saved address; the progress
        // indicator stays up until a login callback hides it.
        if (loginType == 1) {
            String userMail = prefs.getString("last_login_email", "");
            showProgress();
            requestLogin(userMail);
        }
    }

    @Override
    public void onLoginError(String error) {
        // Any login failure leads to the login screen, which clears saved login data first.
        openLoginScreen();
        hideProgress();
    }

    @Override
    public void onLoginSuccess(String message, String districtId) {

        // Example: "12" is stored as 12, while "0", "-3" or "abc" (the parse fails and the value
        // stays -1) leave the stored district unchanged; the home screen opens in every case.
        if (districtId != null && !districtId.isEmpty()) {
            int districtIdInt = -1;
            try {
                districtIdInt = Integer.valueOf(districtId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (districtIdInt > 0) {
                prefs.edit().putInt("last_login_district_id", districtIdInt).apply();
            }
        }

        openHomeScreen();
        hideProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (appContext == null) {
            appContext = (AppContext) getApplicationContext();
        }

        // The fragment is in place before any permission or login step can reach requestLogin.
        setupLoginFragment();
        handler = new Handler();

        pushClicked = getIntent().getBooleanExtra("intent_push_clicked", false);
        if (!pushClicked) {
            String clickedExtra = getIntent().getStringExtra("intent_push_clicked");
            if (!TextUtils.isEmpty(clickedExtra)) {
                pushClicked = Boolean.parseBoolean(clickedExtra);
            }
        }

        pushItemId = getIntent().getIntExtra("intent_push_item_id", -1);
        if (pushItemId == -1) {
            String itemIdExtra = getIntent().getStringExtra("intent_push_item_id");
            if (!TextUtils.isEmpty(itemIdExtra)) {
                pushItemId = Integer.parseInt(itemIdExtra);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops a pending delayed open, so a destroyed splash does not start the login screen
            // a second later.
            handler.removeCallbacks(openLoginTask);
        }
        handler = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The push flags are reparsed first and setIntent follows, so later getIntent calls read
        // push type, beacon and promo ids from the same new intent.
        readPushExtras(intent);
        setIntent(intent);
    }

    @Override
    public void onServiceReady() {
        super.onServiceReady();
        // When both permissions are already held, the disclosure dialog is skipped.
        if (hasLocationPermissions() && hasBackgroundLocationPermission()) {
            proceedToNextScreen();
        } else {
            showLocationDialog();
        }

    }

    @Override
    public void onPermissionDenied(int requestCode, boolean doNotAskAgain) {
        super.onPermissionDenied(requestCode, doNotAskAgain);

        // A denial of any request still continues, without location.
        proceedToNextScreen();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // Each grant re-enters the check, which asks for the next missing permission or proceeds.
        // Example on Android 10 or later with neither permission: OK asks for foreground location;
        // its grant re-enters and asks for background location; that grant re-enters with both
        // flags set, refreshes the location and proceeds.
        if (requestCode == 501 || requestCode == 502) {
            checkPermissionsAndProceed();
        }
    }

    public void showLocationDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).create();
        alertDialog.setTitle("Townly");
        // Not cancelable, so OK is the only way past the disclosure, and it starts the permission
        // requests.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getResources().getString(R.string.location_disclosure_text));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkPermissionsAndProceed();

            }
        });
        alertDialog.show();
    }

    public void checkPermissionsAndProceed() {
        if (!locationRequested && !hasLocationPermissions()) {
            locationRequested = true;
            requestLocationPermissions();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!backgroundLocationRequested && !isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                backgroundLocationRequested = true;
                requestBackgroundLocation();
                return;
            }
        }

        if (locationService != null) {
            locationService.refreshLocation();
        }

        proceedToNextScreen();
    }
}
