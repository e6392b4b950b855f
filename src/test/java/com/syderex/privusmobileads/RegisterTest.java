/*
 * Drives RegisterActivity's form against the test server, which refuses every registration. submit
 * fills the three fields and clicks Register. The tests then read the latest dialog and the
 * requests the server logged. Submissions that reach the server wait for the refusal dialog's
 * title, because the reply comes after the click returns. Checks that happen on the device are
 * read as soon as the looper idles.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** RegisterActivity against the server stand-in, which refuses every registration. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private Application app;
    private RegisterActivity activity;
    private Button register;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestSupport.freshApp();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register = activity.findViewById(R.id.Button_Register);
    }

    private void submit(String name, String email, String code) {
        ((EditText) activity.findViewById(R.id.EditText_Name)).setText(name);
        ((EditText) activity.findViewById(R.id.EditText_EMail)).setText(email);
        ((EditText) activity.findViewById(R.id.EditText_RegistrationCode)).setText(code);
        register.performClick();
        // Runs posted work so that any dialog raised by the click exists before message() reads
        // it.
        ShadowLooper.idleMainLooper();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void waitForRefusal() throws InterruptedException {
        String failed = app.getString(R.string.registration_failed);
        // Polls the main looper until the latest dialog's title equals the registration_failed
        // string, which is shown once the server's refusal is handled.
        TestSupport.waitFor(() -> failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void fullFormReachesServerAndItsRefusalIsShownWithRegisterEnabled() throws Exception {
        submit("Ann Smith", "ann@example.com", "ABCDE-12345");
        // Register is disabled while the request is out, and the same button is checked enabled
        // again after the refusal.
        assertFalse(register.isEnabled());
        waitForRefusal();

        String request = TestSupport.server.requests.get(0);
        // Worked case: the code "ABCDE-12345" is sent as ABCDE12345 with its dash dropped, and cid
        // and pn both carry the device's line number.
        assertTrue(request, request.startsWith("/register?cid=" + TestSupport.DEVICE_NUMBER + "&did=Android." + TestSupport.DEVICE_ID + "&pn=" + TestSupport.DEVICE_NUMBER + "&code=ABCDE12345&"));
        // "Ann Smith" is split at the space into fn=Ann and ln=Smith, and the @ of the email is
        // percent-encoded as %40.
        assertTrue(request, request.contains("&fn=Ann&ln=Smith&email=ann%40example.com&"));
        assertEquals("Registration not accepted", message());
        assertTrue(register.isEnabled());
        assertFalse(new PrivusPreferences(app).getIsRegistered());
    }

    @Test
    public void deviceWithoutImeiRegistersUnderItsSimSerial() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no device id set, the did has to come from the SIM serial; the assertion expects
        // the serial without its first three digits.
        shadowOf(tm).setDeviceId(null);
        shadowOf(tm).setSimSerialNumber("89014103211118510720");
        submit("Ann Smith", "ann@example.com", "ABCDE-12345");
        waitForRefusal();
        String request = TestSupport.server.requests.get(0);
        assertTrue(request, request.contains("&did=Android.14103211118510720&"));
    }

    @Test
    public void shortNameMissingLastNameAndBadEmailAreRefusedUnsent() {
        submit("Al", "ann@example.com", "ABCDE12345");
        // Each bad input raises its own error dialog; the name error has the minimum length 3
        // formatted into it.
        assertEquals(String.format(app.getString(R.string.error_name_too_short), 3), message());
        submit("Annabel", "ann@example.com", "ABCDE12345");
        assertEquals(app.getString(R.string.error_last_name_required), message());
        submit("Ann Smith", "ann.example.com", "ABCDE12345");
        assertEquals(app.getString(R.string.error_invalid_email), message());

        // Inputs refused on the device leave Register enabled and send no request.
        assertTrue(register.isEnabled());
        assertTrue(TestSupport.server.requests.isEmpty());
    }

    @Test
    public void shortCodeAsksAboutTrialAndYesSendsTheTrialCode() throws Exception {
        submit("Ann Smith", "ann@example.com", "AB1");
        // A three-character code is not taken as a registration code; the form asks about a trial
        // instead and leaves Register enabled.
        assertEquals(app.getString(R.string.trial_request), message());
        assertTrue(register.isEnabled());

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRefusal();
        String request = TestSupport.server.requests.get(0);
        // Answering yes sends the trial_registration_code string in place of the typed code.
        assertTrue(request, request.contains("&code=" + app.getString(R.string.trial_registration_code) + "&"));
    }
}
