/*
 * Walks PrivusMonitorActivity's start routing through a series of preference states. After each
 * change a new monitor activity is built, and the test reads which activity or services it
 * started. next() removes the next started activity, or returns null when routing started none.
 * The first test covers the licence, registration, the one-time options screen and monitoring. The
 * second covers pending order verification, a server message, deactivation and a remembered last
 * caller.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** PrivusMonitorActivity.ProcessState picks the next screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunRoutingTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestSupport.freshApp();
    }

    private void route() {
        Robolectric.buildActivity(PrivusMonitorActivity.class).setup();
    }

    private String next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A null result means routing started no activity, for example because it showed a dialog
        // instead.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String nextService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void firstRunShowsLicenceThenRegisterThenOptionsOnceThenMonitors() {
        route();
        assertEquals(app.getString(R.string.eula_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // On a fresh install the licence dialog appears and no activity is started.
        assertNull(next());

        PrivusPreferences prefs = TestSupport.registered(app);
        // registered() returns the preferences, and clearing the flag makes routing treat the
        // device as unregistered.
        prefs.setIsRegistered(false);
        route();
        assertEquals(RegisterActivity.class.getName(), next());
        // Sending the user to registration does not mark the initial options as set.
        assertFalse(prefs.getIsUserSetInitialOptions());

        prefs.setIsRegistered(true);
        route();
        // The first registered run opens options. The second run opens nothing and starts phone
        // then SMS monitoring, so the options screen is offered only once.
        assertEquals(OptionsActivity.class.getName(), next());
        route();
        assertNull(next());
        assertEquals(PhoneMonitorService.class.getName(), nextService());
        assertEquals(SMSMonitorService.class.getName(), nextService());
    }

    @Test
    public void registeredDeviceGoesVerificationMessageDeactivationThenOffersPriorCaller() {
        PrivusPreferences prefs = TestSupport.registered(app);
        prefs.setIsOrderVerificationRequired(true);
        prefs.setIsDeactivated(true);
        // A broadcast with this action and a "Message" extra makes the app start the monitor
        // activity, and idling the looper delivers it before next() is checked.
        app.sendBroadcast(new Intent("com.syderex.action.MESSAGE_FROM_SERVER").putExtra("Message", "Hello from the server"));
        ShadowLooper.idleMainLooper();
        assertEquals(PrivusMonitorActivity.class.getName(), next());

        // Verification comes first. Once it is cleared, the stored server message is shown as a
        // dialog with no activity, and only the run after that opens the deactivated screen.
        route();
        assertEquals(OrderInformationActivity.class.getName(), next());
        prefs.setIsOrderVerificationRequired(false);
        route();
        assertEquals("Hello from the server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(next());
        route();
        assertEquals(DeactivatedActivity.class.getName(), next());

        prefs.setIsDeactivated(false);
        prefs.setLastCallerNumber("+15551234567");
        prefs.setLastCallerId("Jane Smith");
        // With deactivation cleared and a last caller stored, routing starts both services and
        // then offers to add the caller to contacts.
        route();
        assertEquals(PhoneMonitorService.class.getName(), nextService());
        assertEquals(SMSMonitorService.class.getName(), nextService());
        assertEquals(AddToContactsActivity.class.getName(), next());
    }
}
