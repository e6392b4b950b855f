/*
 * Tests the order information form that PrivusMonitorActivity opens when order verification is
 * required. setUp routes a registered device with that flag set and builds the form from the
 * routed intent. submit() fills all six fields, with a fixed vendor, order and registration code,
 * presses Done and drains the main looper. A complete form sends one verify_order request and
 * shows the server's reply, while bad names or email are refused locally with nothing sent.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Order information, opened by ProcessState when verification is required. */
@RunWith(RobolectricTestRunner.class)
public class OrderInformationTest {

    private Application app;
    private PrivusPreferences prefs;
    private OrderInformationActivity activity;
    /**
     * Done is kept because its enabled state shows whether a request is in progress.
     */
    private Button done;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestSupport.freshApp();
        prefs = TestSupport.registered(app);
        prefs.setIsOrderVerificationRequired(true);
        Robolectric.buildActivity(PrivusMonitorActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(OrderInformationActivity.class, intent).setup().get();
        done = activity.findViewById(R.id.Button_Done);
    }

    private void submit(String first, String last, String email) {
        ((EditText) activity.findViewById(R.id.EditText_FirstName)).setText(first);
        ((EditText) activity.findViewById(R.id.EditText_LastName)).setText(last);
        ((EditText) activity.findViewById(R.id.EditText_EMail)).setText(email);
        ((EditText) activity.findViewById(R.id.EditText_Vendor)).setText("Shop One");
        ((EditText) activity.findViewById(R.id.EditText_OrderId)).setText("ORD-42");
        ((EditText) activity.findViewById(R.id.EditText_RegistrationCode)).setText("ABCDE12345");
        done.performClick();
        // Idling the looper lets validation dialogs appear before message() reads them.
        ShadowLooper.idleMainLooper();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void fullFormReachesServerAndReplyIsShownWithFlagCleared() throws Exception {
        submit("Ann", "Smith", "ann@example.com");
        // Done is disabled as soon as a valid form is sent.
        assertFalse(done.isEnabled());
        String title = app.getString(R.string.registration_successful);
        // This waits for a dialog titled registration_successful, and String.valueOf turns a
        // missing title into text so the comparison does not throw.
        TestSupport.waitFor(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        // Values are URL-encoded: "@" becomes %40, the space in "Shop One" becomes "+", and the
        // device id is prefixed with "Android.".
        assertEquals("/verify_order?cid=" + TestSupport.DEVICE_NUMBER + "&did=Android." + TestSupport.DEVICE_ID + "&fn=Ann&ln=Smith&email=ann%40example.com&vendor="
                + app.getString(R.string.vendor_id) + "&vname=Shop+One&reg=ABCDE12345&order=ORD-42", TestSupport.server.requests.get(0));
        // The dialog's message is the server's reply text, and the required flag is cleared after
        // that reply.
        assertEquals("Order not verified", message());
        assertFalse(prefs.getIsOrderVerificationRequired());
    }

    @Test
    public void shortNamesAndBadEmailAreRefusedUnsent() {
        // Both names need at least 3 characters, so the two-letter "Al" and "Sm" get the same
        // refusal.
        String tooShort = String.format(app.getString(R.string.error_name_too_short), 3);
        submit("Al", "Smith", "ann@example.com");
        assertEquals(tooShort, message());
        submit("Ann", "Sm", "ann@example.com");
        assertEquals(tooShort, message());
        // An address without "@" is refused as invalid.
        submit("Ann", "Smith", "ann.example.com");
        assertEquals(app.getString(R.string.error_invalid_email), message());

        // Refusals leave Done enabled, send no request and keep verification required.
        assertTrue(done.isEnabled());
        assertTrue(TestSupport.server.requests.isEmpty());
        assertTrue(prefs.getIsOrderVerificationRequired());
    }
}
