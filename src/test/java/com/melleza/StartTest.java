/*
 * Drives app start-up through the splash screen on the host with Robolectric. A fresh install
 * shows a disclosure dialog and then asks for location, and a denial still leads on to login. A
 * remembered login, launched from a tapped push, goes straight to the district landing screen with
 * the push's item id.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.melleza.activities.DistrictLandingActivity;
import com.melleza.activities.DistrictMapViewActivity;
import com.melleza.activities.LoginActivity;
import com.melleza.activities.SplashActivity;
import com.melleza.core.AppContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestCase {

    @Test
    public void firstRunShowsDisclosureThenLogIn() {
        assertTrue(app instanceof AppContext);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // dialogMessage() must give non-empty text, so the splash has to raise its disclosure
        // dialog during setup.
        assertTrue(dialogMessage().length() > 0);
        Dialog disclosure = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) disclosure).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request is denied: the splash still moves on.
        shadowOf(splash).getLastRequestedPermission();
        // The permission result is delivered by hand, with request code 501 and a single denial,
        // so the splash's own callback decides what happens next.
        splash.onRequestPermissionsResult(501, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        next(LoginActivity.class);
    }

    @Test
    public void returningUserLogsInAgain() {
        grantLocation();
        SharedPreferences prefs = app.getSharedPreferences("melleza_preferences", 0);
        prefs.edit().putBoolean("has_previous_login", true).putString("last_login_email", "ana@example.com")
                .putInt("last_login_type", 1).apply();
        // A push tapped while no screen was open carries its item id as a string.
        android.content.Intent launch = new android.content.Intent(app, SplashActivity.class)
                .putExtra("intent_push_clicked", "true").putExtra("intent_push_item_id", "42");
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        DistrictLandingActivity landing = next(DistrictLandingActivity.class);
        // The splash stores the district of the remembered login, 1 here, under
        // last_login_district_id.
        assertEquals(1, prefs.getInt("last_login_district_id", -1));
        // The item id arrived as the string "42" but is read back as the int 42, so the splash
        // converts it before passing it on.
        assertEquals(42, landing.getIntent().getIntExtra("intent_push_item_id", -1));
    }
}
