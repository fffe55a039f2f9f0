/*
 * Drives the login and sign-up screens through Robolectric and checks each outcome against the
 * test backend's recorded state and the app's shared preferences. The two try helpers build a
 * fresh activity, fill its fields, tap submit and return the dialog text the base class reports,
 * so every attempt starts from an empty form.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.melleza.activities.DistrictMapViewActivity;
import com.melleza.activities.LoginActivity;
import com.melleza.activities.SignUpActivity;
import com.melleza.core.AppContext;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestCase {

    /**
     * A new LoginActivity is built and fully started on each call, so no earlier attempt's text or
     * state carries over; the result is the dialog shown after the tap.
     */
    private String tryLogIn(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.emailField)).setText(email);
        login.findViewById(R.id.loginButton).performClick();
        return dialogMessage();
    }

    /**
     * Same flow as tryLogIn for the sign-up form; passing an empty name or email shows which
     * field's message the form raises.
     */
    private String trySignUp(String name, String email) {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((TextView) signUp.findViewById(R.id.name_input)).setText(name);
        ((TextView) signUp.findViewById(R.id.email_input)).setText(email);
        signUp.findViewById(R.id.submit_btn).performClick();
        return dialogMessage();
    }

    @Test
    public void knownEmailLogsInAndOpensTheMap() throws Exception {
        logIn("ana@example.com", DistrictMapViewActivity.class);
        assertEquals("ana@example.com", app.getSharedPreferences("melleza_preferences", 0)
                .getString("last_login_email", null));
        // The token must exist and also be a key of the backend's sessions object, which ties the
        // client-side token to a server-side session.
        assertTrue(AppContext.getAuthToken() != null && backend.state().getJSONObject("sessions").has(AppContext.getAuthToken()));
        // Beacon reports carry the stored token.
        assertEquals(AppContext.getAuthToken(), app.getSharedPreferences("melleza_preferences", 0)
                .getString("last_login_token", null));
        // The request's username stays out of the log.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("\"username\"")));
    }

    @Test
    public void logInRefusesBadInput() throws Exception {
        // A lone space counts as no email at all, so the emptiness check runs on trimmed input
        // before the format check that rejects "ana@".
        assertEquals("Please enter your email ID", tryLogIn(" "));
        assertEquals("Please enter a valid email ID", tryLogIn("ana@"));
        assertTrue(tryLogIn("nobody@example.com").length() > 0);
        // None of the refused attempts, the unknown address included, may leave a session behind.
        assertEquals(0, backend.state().getJSONObject("sessions").length());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app stops before sending anything and shows its own
        // network-unavailable string.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.error_network_unavailable), tryLogIn("ana@example.com"));
    }

    @Test
    public void signUpCreatesTheAccountAndOpensTheMap() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((TextView) signUp.findViewById(R.id.name_input)).setText("Carla Diaz");
        ((TextView) signUp.findViewById(R.id.email_input)).setText("carla@example.com");
        signUp.findViewById(R.id.submit_btn).performClick();
        next(DistrictMapViewActivity.class);
        assertEquals(1, backend.state().getJSONArray("sign_ups").length());
    }

    @Test
    public void signUpRefusesBadInput() throws Exception {
        assertEquals("Please enter your email ID", trySignUp("Carla", ""));
        // Each field left empty on its own yields that field's message.
        assertEquals("Please enter your username", trySignUp("", "carla@example.com"));
        assertEquals("Please enter a valid email ID", trySignUp("Carla", "carla"));
        // An address that already has an account still yields a message, and neither it nor the
        // refused inputs record a sign-up.
        assertTrue(trySignUp("Ana", "ana@example.com").length() > 0);
        assertEquals(0, backend.state().getJSONArray("sign_ups").length());
    }
}
