/*
 * Drives the deactivated screen along the path the app itself uses. A registered account is
 * flagged deactivated, PrivusMonitorActivity's routing must start DeactivatedActivity first, and
 * the screen is built from that intent. Each test clicks one button, then reads the shadow
 * application's queues of started and stopped activities and services in the order the screen
 * issued them.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The deactivated screen, as the start routing opens it. */
@RunWith(RobolectricTestRunner.class)
public class DeactivatedTest {

    private Application app;
    /**
     * Each call to getNextStartedActivity, getNextStartedService or getNextStoppedService removes
     * one entry from its queue, so the assertions must follow the order the screen used.
     */
    private ShadowApplication host;
    private PrivusPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestSupport.freshApp();
        host = shadowOf(app);
        prefs = TestSupport.registered(app);
        // The flag is set before any activity is built, so the routing in open() already sees a
        // deactivated account.
        prefs.setIsDeactivated(true);
    }

    @Test
    public void buyNowOpensTheBuyPageClearsTheFlagAndStartsMonitoring() {
        DeactivatedActivity screen = open();
        screen.findViewById(R.id.Button_BuyNow).performClick();
        // The expected link fills the resource's two placeholders, the country code with "1" and
        // the vendor with the vendor_id resource, so a change to either resource is followed by
        // the test.
        String buy = app.getString(R.string.url_buy_now).replace("[country_code]", "1")
                .replace("[vendor_id]", app.getString(R.string.vendor_id));
        assertEquals(buy, host.getNextStartedActivity().getDataString());
        assertFalse(prefs.getIsDeactivated());
        // Phone monitoring must be started before SMS monitoring, because the queue gives services
        // back in start order.
        assertEquals(PhoneMonitorService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        assertEquals(SMSMonitorService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void exitStopsMonitoring() {
        // Both static running flags are raised before the screen opens, and with them set, Exit
        // must issue stop requests for both services.
        PhoneMonitorService.isRunning = true;
        SMSMonitorService.isRunning = true;
        DeactivatedActivity screen = open();
        screen.findViewById(R.id.Button_Exit).performClick();
        assertEquals(PhoneMonitorService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        assertEquals(SMSMonitorService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** PrivusMonitorActivity's routing for a deactivated account, then the screen it starts. */
    private DeactivatedActivity open() {
        // setup() runs the activity through create, start and resume, and the routing queues its
        // next activity along the way; only that queued intent is used.
        Robolectric.buildActivity(PrivusMonitorActivity.class).setup();
        Intent intent = host.getNextStartedActivity();
        assertEquals(DeactivatedActivity.class.getName(), intent.getComponent().getClassName());
        // The routed intent is passed on, so the screen gets the same extras it would get in the
        // app.
        return Robolectric.buildActivity(DeactivatedActivity.class, intent).setup().get();
    }
}
