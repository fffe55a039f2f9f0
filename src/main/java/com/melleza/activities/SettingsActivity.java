/*
 * Lets the user switch push notifications, geofence alerts and sound alerts, and send a comment,
 * with two collapsible sections for push and geofence. Push and geofence changes are written to
 * preferences at once and sent through retained headless fragments; the callbacks revert the
 * switch if a request fails. The geofence switch is enabled only while push is on, and turning
 * push off also turns geofencing off. Each programmatic revert detaches switchChangeListener
 * first, so it does not start another request. A push status of "disabled" stops all beacon
 * regions and geofences, and any other status refreshes monitoring.
 */
package com.melleza.activities;

import app.base.BaseActivity;
import app.base.AppUtils;

import app.district.PushSettingsFragment;
import app.district.GeofenceFragment;
import app.district.ContactFragment;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.melleza.R;
import com.melleza.core.AppContext;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity implements PushSettingsFragment.PushSettingsListener, GeofenceFragment.GeofenceCallbacks, ContactFragment.ContactCallback {

	private Switch pushSwitch;
	/**
	 * Enabled only while pushSwitch is checked.
	 */
	private Switch geofenceSwitch;
	private Switch soundAlertsSwitch;
	/**
	 * These three fragments are looked up or created in initFragments and carry no view.
	 */
	private PushSettingsFragment pushSettingsFragment;
	private GeofenceFragment geofenceSettingsFragment;

	private ContactFragment contactFragment;

	/**
	 * A selected header means its section is open and its arrow is hidden. At most one of the two
	 * sections is open.
	 */
	private FrameLayout pushHeader;
	private ImageView pushArrow;
	private LinearLayout pushContent;

	private FrameLayout geofenceHeader;
	private ImageView geofenceArrow;
	private LinearLayout geofenceContent;

	private EditText commentInput;

	// **********************************************************************//

	View.OnClickListener pushHeaderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicking a header that is already open keeps it open; it never collapses its own
			// section.
			pushHeader.setSelected(true);
			pushArrow.setVisibility(View.INVISIBLE);

			// The geofence section is closed first so that only the push section ends up open.
			if (geofenceHeader.isSelected()) {
				geofenceHeader.setSelected(false);
				geofenceArrow.setVisibility(View.VISIBLE);
				geofenceContent.setVisibility(View.GONE);
				pushContent.setVisibility(View.VISIBLE);
			} else {
				pushContent.setVisibility(View.VISIBLE);
			}
		}
	};

	// **********************************************************************//

	View.OnClickListener geofenceHeaderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			geofenceHeader.setSelected(true);
			geofenceArrow.setVisibility(View.INVISIBLE);

			// The mirror of the push header logic: the push section collapses if it is open.
			if (pushHeader.isSelected()) {
				pushHeader.setSelected(false);
				pushArrow.setVisibility(View.VISIBLE);
				pushContent.setVisibility(View.GONE);
				geofenceContent.setVisibility(View.VISIBLE);
			} else {
				geofenceContent.setVisibility(View.VISIBLE);
			}
		}
	};

	// **********************************************************************//

	CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The switches are told apart by view id because all three share this listener.
			if (buttonView.getId() == pushSwitch.getId()) {
				setPushEnabled(isChecked);
				// This reads the switch after setPushEnabled, which may have flipped it back when
				// offline, so the geofence state follows the final push value.
				if (pushSwitch.isChecked()) {
					geofenceSwitch.setEnabled(true);
				} else {
					if (geofenceSwitch.isChecked()) {
						// The listener is detached while unchecking, so the geofence branch does
						// not run. setGeofenceEnabled(false) is then called once, on purpose.
						geofenceSwitch.setOnCheckedChangeListener(null);
						geofenceSwitch.setChecked(false);
						geofenceSwitch.setOnCheckedChangeListener(switchChangeListener);
						setGeofenceEnabled(false);
					}
					// The user cannot turn geofencing on while push is off.
					geofenceSwitch.setEnabled(false);
				}
			} else if (buttonView.getId() == geofenceSwitch.getId()) {
				setGeofenceEnabled(isChecked);
			} else if (buttonView.getId() == soundAlertsSwitch.getId()) {
				setSoundAlertsEnabled(isChecked);
			}
		}
	};

	// **********************************************************************//

	View.OnClickListener submitCommentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Trimmed, so a comment of only whitespace counts as empty.
			String comment = commentInput.getText().toString().trim();

			if (comment.equals("")) {
				showErrorDialog("Enter a comment.", false);
			} else if (!isNetworkAvailable()) {
				showErrorDialog(getResources().getString(R.string.no_network), false);
			} else {
				showProgress();
				// The progress is hidden again in onMessageSent or onContactError.
				contactFragment.sendContactMessage(comment);
			}
		}
	};

	// **********************************************************************//

	private void initFragments() {
		// Each fragment is found by tag first, so a recreated activity reuses it. Each missing one
		// gets its own transaction.
		FragmentManager fm = this.getSupportFragmentManager();
		pushSettingsFragment = (PushSettingsFragment) fm.findFragmentByTag("push_settings_fragment");

		if (pushSettingsFragment == null) {
			pushSettingsFragment = new PushSettingsFragment();
			fm.beginTransaction().add(pushSettingsFragment, "push_settings_fragment").commit();
		}

		geofenceSettingsFragment = (GeofenceFragment) fm.findFragmentByTag("geofence_settings_fragment");

		if (geofenceSettingsFragment == null) {
			geofenceSettingsFragment = new GeofenceFragment();
			fm.beginTransaction().add(geofenceSettingsFragment, "geofence_settings_fragment").commit();
		}

		contactFragment = (ContactFragment) fm.findFragmentByTag("contact_fragment");

		if (contactFragment == null) {
			contactFragment = new ContactFragment();
			fm.beginTransaction().add(contactFragment, "contact_fragment").commit();
		}
	}

	// **********************************************************************//

	private void setGeofenceEnabled(boolean isEnabled) {
		if (!isNetworkAvailable()) {
			// Offline: the switch goes back to its previous state (!isEnabled) with the listener
			// detached. Nothing is saved or sent.
			geofenceSwitch.setOnCheckedChangeListener(null);
			geofenceSwitch.setChecked(!isEnabled);
			geofenceSwitch.setOnCheckedChangeListener(switchChangeListener);
			showErrorDialog(getResources().getString(R.string.no_network), false);
		} else {
			// Saved before the server answers. onGeofenceError later rewrites this value from the
			// reverted switch if the request fails.
			prefs.edit().putBoolean("geofence_settings_enabled", isEnabled).apply();

			if(isEnabled) {
				geofenceSettingsFragment.updateGeofence("enabled");
			}
			else {
				geofenceSettingsFragment.updateGeofence("disabled");
			}
		}
	}

	// **********************************************************************//

	private void setPushEnabled(boolean isEnabled) {
		if (!isNetworkAvailable()) {
			pushSwitch.setOnCheckedChangeListener(null);
			// Offline revert of push. The geofence switch's enabled state is also realigned to the
			// reverted push value.
			pushSwitch.setChecked(!isEnabled);
			if (pushSwitch.isChecked()) {
				geofenceSwitch.setEnabled(true);
			} else {
				geofenceSwitch.setEnabled(false);
			}
			pushSwitch.setOnCheckedChangeListener(switchChangeListener);
			showErrorDialog(getResources().getString(R.string.no_network), false);
		} else {
			// Saved right away. onFailure flips the switch back and saves the reverted value if
			// the request fails.
			prefs.edit().putBoolean("push_settings", isEnabled).apply();
			if (isEnabled) {
				pushSettingsFragment.updatePushStatus("enabled");
			} else {
				pushSettingsFragment.updatePushStatus("disabled");
			}
		}

	}

	// **********************************************************************//

	private void setSoundAlertsEnabled(boolean isEnabled) {

		// Stored locally only: no network check and no server call.
		if (isEnabled) {
			prefs.edit().putBoolean("sound_alerts_enabled", true).apply();

		} else {
			prefs.edit().putBoolean("sound_alerts_enabled", false).apply();

		}
	}

	// **********************************************************************//

	@Override
	public void onMessageSent(String msg) {

		this.hideProgress();

		// On success the input is cleared and the returned message is shown in the same dialog
		// used for errors.
		commentInput.setText("");
		showErrorDialog(msg, false);

	}

	// **********************************************************************//

	@Override
	public void onGeofenceError(boolean sessionTimedOut, String msg) {

		// The switch is reverted only while it is enabled, that is, while push is on. For example,
		// a failed request to turn geofencing on leaves the switch off and the pref false.
		if (geofenceSwitch.isEnabled()) {
			geofenceSwitch.setOnCheckedChangeListener(null);
			geofenceSwitch.setChecked(!geofenceSwitch.isChecked());
			geofenceSwitch.setOnCheckedChangeListener(switchChangeListener);
			prefs.edit().putBoolean("geofence_settings_enabled", geofenceSwitch.isChecked()).apply();
		}

		if (sessionTimedOut) {
			showSessionExpiredDialog(msg);
		} else {
			showErrorDialog(msg, false);
		}
	}

	// **********************************************************************//

	@Override
	public void onGeofenceUpdated(String message, String status) {

		// geofenceManager may be null, and then nothing happens. "disabled" removes geofences.
		// Otherwise they are repopulated from the tour geofences in tour mode, or from districts.
		if (appContext.geofenceManager!= null) {

			// "disabled" removes geofences; any other status repopulates them.
			if (status.equals("disabled")) {
				appContext.geofenceManager.removeGeofences();
			} else {
				if (appContext.isTourMode()) {
					appContext.geofenceManager.populateTourGeofences(appContext.getTourGeofences());
				} else {
					appContext.geofenceManager.populateDistrictGeofences(appContext.getDistricts());
				}
			}
		}
	}

	// **********************************************************************//

	@Override
	public void onFailure(boolean sessionTimedOut, String msg) {
		// Reverts the push switch without triggering the listener, then sets the geofence switch's
		// enabled state to match. The geofence checked state is left as it is.
		pushSwitch.setOnCheckedChangeListener(null);
		pushSwitch.setChecked(!pushSwitch.isChecked());

		if (pushSwitch.isChecked()) {
			geofenceSwitch.setEnabled(true);
		} else {
			geofenceSwitch.setEnabled(false);
		}
		pushSwitch.setOnCheckedChangeListener(switchChangeListener);

		// The saved value follows the reverted switch, so preferences match what the screen shows.
		prefs.edit().putBoolean("push_settings", pushSwitch.isChecked()).apply();

		if (sessionTimedOut) {
			showSessionExpiredDialog(msg);
		} else {
			showErrorDialog(msg, false);
		}
	}

	// **********************************************************************//

	@Override
	public void onContactError(boolean sessionTimedOut, String msg) {
		hideProgress();
		if (sessionTimedOut) {
			showSessionExpiredDialog(msg);
		} else {
			showErrorDialog(msg, false);
		}
	}

	// **********************************************************************//

	@Override
	public void onSuccess(String message, String status) {

		// "disabled" stops every monitored and ranged beacon region and removes geofences. Region
		// counts are logged before and after.
		if (status.equals("disabled")) {
			BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
			AppUtils.logLongMessage("Monitored Regions:" + beaconManager.getMonitoredRegions().size());
			AppUtils.logLongMessage("Ranged Regions: " + beaconManager.getRangedRegions().size());

			// Clean up the regions we're currently monitoring.
			ArrayList<Region> monitoredRegions = new ArrayList<Region>(beaconManager.getMonitoredRegions());
			for (Region region : monitoredRegions) {
				try {
					beaconManager.stopMonitoringBeaconsInRegion(region);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			// Clean up the regions we're currently ranging.
			ArrayList<Region> rangedRegions = new ArrayList<Region>(beaconManager.getRangedRegions());
			for (Region region : rangedRegions) {
				try {
					beaconManager.stopRangingBeaconsInRegion(region);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			AppUtils.logLongMessage("Monitored Regions:" + beaconManager.getMonitoredRegions().size());
			AppUtils.logLongMessage("Ranged Regions: " + beaconManager.getRangedRegions().size());

			if (appContext.geofenceManager != null) {
				appContext.geofenceManager.removeGeofences();
			}

		} else {
			// Any status other than "disabled" clears the last seen beacon, then asks the app
			// context to refresh monitored regions.
			AppContext.lastBeacon = null;
			appContext.refreshMonitoredRegions();
		}
	}

	// **********************************************************************//

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (isLoggedOut()) {
			return;
		}

		setContentView(R.layout.activity_settings);

		pushHeader = findViewById(R.id.push_header);
		pushArrow = findViewById(R.id.push_arrow);
		pushContent = findViewById(R.id.push_content);
		pushSwitch = findViewById(R.id.push_switch);
		geofenceSwitch = findViewById(R.id.geofence_switch);
		soundAlertsSwitch = findViewById(R.id.sound_alerts_switch);
		geofenceHeader = findViewById(R.id.geofence_header);
		geofenceArrow = findViewById(R.id.geofence_arrow);
		geofenceContent = findViewById(R.id.geofence_content);
		commentInput = findViewById(R.id.comment_input);
		TextView submitCommentButton = findViewById(R.id.comment_submit);

		applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
		this.setupDrawer(true);
		this.initFragments();

		// When nothing is stored, push defaults to off and sound alerts to on.
		pushSwitch.setChecked(prefs.getBoolean("push_settings", false));
		soundAlertsSwitch.setChecked(prefs.getBoolean("sound_alerts_enabled", true));

		// With push off, a stored geofence flag is turned off. Only online is the server told:
		// offline, setGeofenceEnabled would flip the switch back on as if the user had toggled it.
		// The explicit write below covers the offline case.
		if (!pushSwitch.isChecked()) {
			geofenceSwitch.setEnabled(false);
			if (prefs.getBoolean("geofence_settings_enabled", false)) {
				if (isNetworkAvailable()) this.setGeofenceEnabled(false);
				prefs.edit().putBoolean("geofence_settings_enabled", false).apply();
			}

		} else {
			geofenceSwitch.setEnabled(true);
			geofenceSwitch.setChecked(prefs.getBoolean("geofence_settings_enabled", false));
		}

		// Both sections start collapsed. The simulated click then opens the push section by
		// default.
		pushHeader.setSelected(false);
		geofenceHeader.setSelected(false);
		pushContent.setVisibility(View.GONE);
		geofenceContent.setVisibility(View.GONE);
		pushHeader.setOnClickListener(pushHeaderClickListener);
		pushHeader.callOnClick();

		// Listeners are attached only after the initial setChecked calls, so restoring saved
		// states sends no requests.
		pushSwitch.setOnCheckedChangeListener(switchChangeListener);
		geofenceSwitch.setOnCheckedChangeListener(switchChangeListener);
		soundAlertsSwitch.setOnCheckedChangeListener(switchChangeListener);

		geofenceHeader.setOnClickListener(geofenceHeaderClickListener);
		submitCommentButton.setOnClickListener(submitCommentListener);

	}

	// **********************************************************************//

	@Override
	public void navigateBack() {

		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			super.navigateBack();
		}
	}

	// **********************************************************************//

}
