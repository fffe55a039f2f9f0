/*
 * Validates the typed email, checks the network, builds a request map from device and location
 * data, and hands it to a LoginFragment added with no view container. The fragment answers through
 * onLoginSuccess or onLoginError. On success the email and login type are saved and the district
 * map opens, receiving the push-notification extras from this screen's own launch intent. onCreate
 * must attach the fragment before any click reaches requestLogin.
 */
package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;

import app.district.LoginFragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.melleza.R;
import com.melleza.core.AppContext;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements LoginFragment.LoginCallbacks {

    /**
     * Found by tag or added once in ensureLoginFragment; requestLogin calls it directly, so it
     * must be set before the login button can be used.
     */
    private LoginFragment loginFragment;

    private EditText emailField;
    /**
     * Only the login click sets this, to 1, before sending the request; onLoginSuccess stores it
     * with the email through saveLoginPrefs.
     */
    private int loginType;

    @Override
    public void onLoginError(String error) {
        showErrorDialog(error, false);
        hideProgress();
    }

    @Override
    public void onLoginSuccess(String message, String districtId) {
        hideProgress();
        // The email is read again from the field at success time, trimmed as in the click handler,
        // rather than carried over from the request.
        saveLoginPrefs(emailField.getText().toString().trim(), loginType);
        startActivityPostLogin();
    }

    // Opens the map screen, passing on any push notification extras that may arrive as strings.
    private void startActivityPostLogin() {
        Intent mapIntent = new Intent(this, DistrictMapViewActivity.class);
        // Push extras can arrive typed or as text. getBooleanExtra returns false both when the key
        // is absent and when it holds a String, so false triggers a second read as text; "true" in
        // any letter case parses to true, and any other text parses to false.
        boolean pushClicked = getIntent().getBooleanExtra("intent_push_clicked", false);
        if (!pushClicked) {
            String clickedExtra = getIntent().getStringExtra("intent_push_clicked");
            if (!TextUtils.isEmpty(clickedExtra)) {
                pushClicked = Boolean.parseBoolean(clickedExtra);
            }
        }
        mapIntent.putExtra("intent_push_clicked", pushClicked);
        mapIntent.putExtra("intent_push_type", getIntent().getStringExtra("intent_push_type"));
        // -1 means no id. A string extra such as "42" becomes 42; text that is not an integer
        // makes Integer.parseInt throw NumberFormatException, which is not caught here.
        int pushItemId = getIntent().getIntExtra("intent_push_item_id", -1);
        if (pushItemId == -1) {
            String itemIdExtra = getIntent().getStringExtra("intent_push_item_id");
            if (!TextUtils.isEmpty(itemIdExtra)) {
                pushItemId = Integer.parseInt(itemIdExtra);
            }
        }
        mapIntent.putExtra("intent_push_item_id", pushItemId);
        mapIntent.putExtra("intent_beacon_id", getIntent().getStringExtra("intent_beacon_id"));
        mapIntent.putExtra("intent_promo_id", getIntent().getStringExtra("intent_promo_id"));
        // Tells the map screen that it was opened straight after a login.
        mapIntent.putExtra("intent_from_login", true);
        startActivity(mapIntent);
        // Finishing removes the login screen, so Back from the map does not return to it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        emailField = findViewById(R.id.emailField);
        TextView loginButton = findViewById(R.id.loginButton);
        TextView signUpButton = findViewById(R.id.signUpButton);
        // Runs before the listeners are attached, so a click always finds a fragment.
        ensureLoginFragment();
        if (getIntent() != null) {
            String lastLoginEmail = getIntent().getStringExtra("intent_last_login_email");
            if (lastLoginEmail != null && !lastLoginEmail.isEmpty()) {
                emailField.setText(lastLoginEmail);
                // Puts the cursor after the prefilled text; a 12-character email places it at 12.
                emailField.setSelection(lastLoginEmail.length());
            }
        }
        loginButton.setOnClickListener(loginClickListener);
        signUpButton.setOnClickListener(signUpClickListener);
    }

    @Override
    public void onServiceReady() {
        super.onServiceReady();
        // A fresh fix is requested only when fine location is granted and the service reference is
        // non-null.
        if (isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (locationService != null) {
                locationService.refreshLocation();
            }
        }
    }

    private void ensureLoginFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up by tag first means a recreated activity reuses the fragment the
        // FragmentManager restored instead of adding a second one.
        loginFragment = (LoginFragment) fragmentManager.findFragmentByTag("login_post_fragment");
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
            fragmentManager.beginTransaction().add(loginFragment, "login_post_fragment").commit();
        }
    }

    View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String email = emailField.getText().toString().trim();
            // Checks run in order: blank after trimming, then format, then network. Input of "  "
            // trims to "" and gets the first message, and no request is sent.
            if (email.equals("")) {
                showErrorDialog("Please enter your email ID", false);
            } else if (!AppUtils.isValidEmail(email)) {
                showErrorDialog("Please enter a valid email ID", false);
            } else {
                if (!isNetworkAvailable()) {
                    showErrorDialog(getResources().getString(R.string.error_network_unavailable), false);
                } else {
                    hideKeyboard(getCurrentFocus());
                    loginType = 1;
                    showProgress();
                    requestLogin(email);
                }
            }
        }
    };

    private void requestLogin(String email) {
        HashMap params = new HashMap<>();
        // Leaves out username for null or empty input; the click path only calls this with a
        // non-empty email.
        if (null != email && !email.equals("")) {
            params.put("username", email);
        }
        params.put("device_no", AppContext.deviceId);
        params.put("app_version", AppContext.appVersionName);
        params.put("type", "android");
        params.put("os_version", AppContext.osVersion);
        params.put("device_name", AppContext.deviceModel);
        params.put("app_build_no", AppContext.appVersionCode);
        String latitude = AppContext.currentLatitude;
        // Coordinates are added only when known, so the server gets no latitude or longitude key
        // at all rather than an empty one.
        if(latitude != null && !latitude.equals("")) {
            params.put("latitude", AppContext.currentLatitude);
        }
        String longitude = AppContext.currentLongitude;
        if(longitude != null && !longitude.equals("")) {
            params.put("longitude", AppContext.currentLongitude);
        }
        loginFragment.login(params);
    }

    View.OnClickListener signUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard(getCurrentFocus());
            // The login screen stays on the stack, so Back from sign-up returns here.
            Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
            startActivity(intent);
        }
    };
}
