package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.melleza.service.LocationRequestService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.StubBackend;

/**
 * Runs each test against a fresh stub backend, with the location service bindable and a location
 * fix in the middle of the seed's first district.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubBackend backend;
    protected Application app;
    private android.app.Dialog lastDialog;

    @Before
    public void setUpHost() throws ReflectiveOperationException {
        // A new process has no local broadcast receivers; the library keeps them in a static that
        // outlives the screens of earlier tests.
        java.lang.reflect.Field receivers = androidx.localbroadcastmanager.content.LocalBroadcastManager.class
                .getDeclaredField("mInstance");
        receivers.setAccessible(true);
        receivers.set(null, null);
        // Likewise the app's own statics that Application.onCreate does not set again: the last
        // location fix (and the point range changes are measured from), the session and the
        // tracked screen. A new process starts without them.
        com.melleza.core.AppContext.lastLocation = null;
        com.melleza.core.AppContext.currentLatitude = null;
        com.melleza.core.AppContext.currentLongitude = null;
        com.melleza.core.AppContext.setSession(null);
        com.melleza.core.AppContext.setAuthToken(null);
        com.melleza.core.AppContext.setPushToken(null);
        com.melleza.core.AppContext.currentActivity = null;
        com.melleza.core.AppContext.isForeground = false;
        backend = StubBackend.start(0);
        System.setProperty("melleza.api.base", backend.baseUrl());
        app = RuntimeEnvironment.getApplication();
        LocationRequestService service = Robolectric.buildService(LocationRequestService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationRequestService.class), service.onBind(new Intent()));
        moveTo(37.8060, -122.4100);
    }

    @After
    public void tearDownHost() {
        System.clearProperty("melleza.api.base");
        backend.stop();
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    protected void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper until the condition holds; requests run on background threads. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Advances the clock too, so delayed steps (the splash's pause) run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity started from the app and creates it as the host would. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent[] started = new Intent[1];
        // Permission requests go to the system, with no component: they are passed over.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Starts the app from its launcher and logs in as the user of the given email. */
    protected <T extends Activity> T logIn(String email, Class<T> home) {
        grantLocation();
        Robolectric.buildActivity(com.melleza.activities.SplashActivity.class).setup();
        com.melleza.activities.LoginActivity login = next(com.melleza.activities.LoginActivity.class);
        ((TextView) login.findViewById(R.id.emailField)).setText(email);
        login.findViewById(R.id.loginButton).performClick();
        return next(home);
    }

    /** The map that the screen's map fragment hands over. */
    protected static com.google.android.gms.maps.GoogleMap mapOf(androidx.fragment.app.FragmentActivity activity, int fragmentId) {
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId))
                .getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** A pull on the list: the spinner turns and the layout's listener runs (its settle animation is not drawn here). */
    protected static void pullToRefresh(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout)
            throws ReflectiveOperationException {
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Waits for the next dialog (not a progress one), reads its message and closes it. */
    protected String dialogMessage() {
        waitFor(() -> {
            android.app.Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest != lastDialog && latest.isShowing()
                    && !(latest instanceof android.app.ProgressDialog);
        });
        lastDialog = ShadowDialog.getLatestDialog();
        TextView message = lastDialog.findViewById(android.R.id.message);
        lastDialog.dismiss();
        return message.getText().toString();
    }

    /** Starts the app as a user who logged in before (the splash logs in again) and waits for the home screen. */
    protected <T extends Activity> T startAsReturningUser(String email, Class<T> home) {
        grantLocation();
        app.getSharedPreferences("melleza_preferences", 0).edit().putBoolean("has_previous_login", true)
                .putString("last_login_email", email).putInt("last_login_type", 1).apply();
        com.melleza.activities.SplashActivity splash = Robolectric.buildActivity(com.melleza.activities.SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        leave(splash);
        return next(home);
    }

    /** The user leaves the screen: it is paused and stopped, as when another screen comes on top or the app goes to the background. */
    protected void leave(Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
    }
}
