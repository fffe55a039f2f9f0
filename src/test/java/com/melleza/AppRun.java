/*
 * Walks the app from splash to a district's landing screen under Robolectric and stores a PNG of
 * each screen on the way. The run test moves from screen to screen with the base class's next,
 * which asserts the class of the activity started next, and its waitFor, which turns the main
 * looper until a condition holds. save draws each screen in turn.
 */
package com.melleza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.melleza.activities.DistrictLandingActivity;
import com.melleza.activities.DistrictMapViewActivity;
import com.melleza.activities.LoginActivity;
import com.melleza.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): runs the app from its launcher against the stub backend as a user
 * would — first start, log in, the district map, a district — and saves a PNG of each screen under
 * target/screens/. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTestCase {

    private void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window lays out on the looper, and a zero width would make createBitmap throw, so
        // the looper runs until the decor view has a size.
        waitFor(() -> root.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + name + " -> target/screens/" + name + ".png");
    }

    @Test
    public void run() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        save(splash, "1-splash");
        // dialogMessage dismisses the disclosure so the splash can go on; the text is printed, not
        // asserted.
        System.out.println("disclosure: " + dialogMessage());
        // Granting before the check lets the splash go straight to login without a system
        // permission request.
        grantLocation();
        splash.checkPermissionsAndProceed();
        LoginActivity login = next(LoginActivity.class);
        ((TextView) login.findViewById(R.id.emailField)).setText("ana@example.com");
        save(login, "2-login");
        login.findViewById(R.id.loginButton).performClick();
        DistrictMapViewActivity map = next(DistrictMapViewActivity.class);
        GoogleMap googleMap = mapOf(map, R.id.map_fragment);
        // Markers arrive after a backend request, so waiting for at least one keeps get(0) from
        // failing.
        waitFor(() -> !googleMap.getMarkers().isEmpty());
        save(map, "3-district-map");
        googleMap.performMarkerClick(googleMap.getMarkers().get(0));
        DistrictLandingActivity landing = next(DistrictLandingActivity.class);
        waitFor(() -> false == landing.isFinishing());
        save(landing, "4-district-landing");
    }
}
