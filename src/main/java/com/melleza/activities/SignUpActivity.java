/*
 * Collects a name and email, validates them, and sends a registration with device and location
 * details through a retained headless fragment. On success it saves login preferences and replaces
 * the whole task with the district map; on failure it shows the returned message and keeps the
 * form as it is.
 */
package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;

import app.district.SignUpFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.melleza.R;
import com.melleza.core.AppContext;

import java.util.HashMap;

public class SignUpActivity extends BaseActivity implements SignUpFragment.SignUpListener {

	private SignUpFragment registerFragment;
	private EditText nameInput;
	private EditText emailInput;

	// **********************************************************************//

	View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both values are trimmed, so input of only spaces counts as empty.
			String userName = nameInput.getText().toString().trim();
			String userEmail = emailInput.getText().toString().trim();

			// Checks run in order: email empty, name empty, email format, then network. Only the
			// first failure is shown; for example, with both fields empty the user sees the email
			// message.
			if (userEmail.equals("")) {
				showErrorDialog("Please enter your email ID", false);
			} else if (userName.equals("")) {
				showErrorDialog("Please enter your username", false);
			} else if(!AppUtils.isValidEmail(userEmail)) {
				showErrorDialog("Please enter a valid email ID", false);
			} else if (!isNetworkAvailable()) {
				showErrorDialog(getResources().getString(R.string.no_network), false);
			} else {
				// The keyboard is hidden before the progress shows and the request starts.
				hideKeyboard(getCurrentFocus());
				showProgress();
				registerUser(userName, userEmail);
			}
		}
	};

	// **********************************************************************//

	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideKeyboard(getCurrentFocus());
			finish();
		}
	};

	// **********************************************************************//

	private void openDistrictMap() {

		Intent mapIntent = new Intent(this, DistrictMapViewActivity.class);
		mapIntent.putExtra("intent_from_login", false);
		// Clearing the task and calling finish means Back cannot return to sign-up or earlier
		// screens.
		mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mapIntent);
		finish();
	}

	// **********************************************************************//

	private void initRegisterFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// The tag lookup lets a recreated activity reuse the fragment already added rather than
		// adding another.
		registerFragment = (SignUpFragment) fm.findFragmentByTag("register_post_fragment");

		if (registerFragment == null) {
			registerFragment = new SignUpFragment();
			fm.beginTransaction().add(registerFragment, "register_post_fragment").commit();
		}
	}

	// **********************************************************************//

	private void registerUser(String name, String email) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fullname", name);
		params.put("email", email);
		params.put("is_guest", 0);

		/* device info*/
		params.put("device_no", AppContext.deviceId);
		params.put("app_version", AppContext.appVersionName);
		params.put("type", "android");
		params.put("os_version", AppContext.osVersion);
		params.put("device_name", AppContext.deviceModel);
		params.put("app_build_no", AppContext.appVersionCode);

		// Latitude and longitude are each added only when non-empty, checked separately, so one
		// can be sent without the other.
		if (AppContext.currentLatitude != null && !AppContext.currentLatitude.equals("")) {
			params.put("latitude", AppContext.currentLatitude);
		}

		if (AppContext.currentLongitude != null && !AppContext.currentLongitude.equals("")) {
			params.put("longitude", AppContext.currentLongitude);
		}

		// The result comes back through onSignUpSuccess or onSignUpFailure.
		registerFragment.signUp(params);
	}

	// **********************************************************************//

	@Override
	public void onSignUpSuccess(String msg) {

		this.hideProgress();
		// The email is read from the field again when the answer arrives and trimmed the same way
		// as at submit.
		saveLoginPrefs(emailInput.getText().toString().trim(), 1);
		openDistrictMap();
	}

	// **********************************************************************//

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sign_up);

		nameInput = findViewById(R.id.name_input);
		emailInput = findViewById(R.id.email_input);
		TextView submitButton = findViewById(R.id.submit_btn);
		TextView cancelButton = findViewById(R.id.cancel_btn);

		this.initRegisterFragment();

		submitButton.setOnClickListener(submitClickListener);
		cancelButton.setOnClickListener(cancelClickListener);

	}

	// **********************************************************************//

	@Override
	public void onSignUpFailure(String msg) {
		this.hideProgress();
		// Fields keep their contents, so the user can correct them and submit again.
		showErrorDialog(msg, false);

	}

	// **********************************************************************//
}
