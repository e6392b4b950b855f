/*
 * Tests caller ID for calls by starting PhoneMonitorService and then setting the shadow
 * TelephonyManager's call state, so the service's listener runs against the local server in
 * TestSupport.server. monitor gives each test a fresh registered app, and call moves the call
 * state. follow builds the next started activity, so the chain from the monitor screen to
 * add-to-contacts can be walked in order. The tests cover a lookup shown while ringing, retries
 * against a failing server, a deactivated reply, and a stopped monitor. assertCallIgnored and
 * follow are static so other tests reuse them.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.PrivusServer;

/** Caller ID for calls, from PhoneMonitorService's listener to the add-to-contacts screen. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdCallTest {

    private Context app;
    private PrivusPreferences prefs;

    private ServiceController<PhoneMonitorService> monitor() throws Exception {
        app = TestSupport.freshApp();
        prefs = TestSupport.registered(app);
        prefs.setOptionAudioAnnounce(false);
        ServiceController<PhoneMonitorService> service = Robolectric.buildService(PhoneMonitorService.class).create().startCommand(0, 1);
        // Checks the service's static running flag, so later call states reach a listening
        // service.
        assertTrue(PhoneMonitorService.isRunning);
        return service;
    }

    /** A call rings and ends; asserts it was not looked up, so neither toasted nor offered to Contacts. */
    static void assertCallIgnored(Context app) throws Exception {
        // Clears earlier requests, so the final emptiness check covers only this call.
        TestSupport.server.requests.clear();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // A real sleep gives any background lookup time to reach the server, and idling then runs
        // anything it posted, before the request list is checked.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.server.requests.isEmpty());
    }

    private void call(int state, String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
    }

    /** Builds the next activity the app started (oldest not yet followed), as the device opens it. */
    static Activity follow() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class comes from the intent's component name, and the intent itself is passed in, so
        // any started activity is built with its extras.
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    @Test
    public void ringingShowsNameThenIdleOffersCallerToContacts() throws Exception {
        monitor();
        call(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        // The name toast comes after a lookup made off the main thread, so waitFor polls for it.
        TestSupport.waitFor(() -> "Jane Smith".equals(ShadowToast.getTextOfLatestToast()));
        int shown = ShadowToast.shownToastCount();
        // Moving the looper on 2 s must show at least one more toast, so the name is shown again
        // while the call still rings.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ShadowToast.shownToastCount() > shown);

        call(TelephonyManager.CALL_STATE_IDLE, "");
        ShadowLooper.idleMainLooper();
        // Ending the call queues PrivusMonitorActivity before the add-to-contacts screen, and
        // follow takes them in that order.
        Activity monitor = follow();
        assertTrue(monitor instanceof PrivusMonitorActivity);
        Activity add = follow();
        assertEquals("+15551234567", ((TextView) add.findViewById(R.id.TextView_CallerNumber)).getText().toString());
        assertEquals("Jane Smith", ((TextView) add.findViewById(R.id.TextView_CallerName)).getText().toString());
    }

    @Test
    public void lookupFailingWhileIdleIsRetriedThenNetworkErrorShown() throws Exception {
        monitor();
        // The server answers with an error status: the failure the retries are for.
        TestSupport.server.stop();
        AtomicInteger lookups = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", PrivusServer.PORT), 0);
        failing.createContext("/", exchange -> {
            lookups.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            // With caller ID off, ringing triggers no lookup, so the counted lookups are those
            // made after the call ends.
            prefs.setOptionCallerId(false);
            call(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
            call(TelephonyManager.CALL_STATE_IDLE, "");
            String error = app.getString(R.string.error_network_error);
            TestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            // Four requests: the first try and three retries, then the network error toast.
            assertEquals(4, lookups.get());
        } finally {
            failing.stop(0);
            // Puts a server back on the port for the tests that run after this one.
            TestSupport.server = new PrivusServer(new File("target/uploads"));
        }
    }

    @Test
    public void deactivatedReplyDuringCallSetsFlagAndShowsError() throws Exception {
        monitor();
        // The test relies on the server answering this cust id with a deactivated reply.
        prefs.setCustId("+15550000000");
        call(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        TestSupport.waitFor(() -> prefs.getIsDeactivated());
        assertEquals(app.getString(R.string.error_deactivated), ShadowToast.getTextOfLatestToast());

        call(TelephonyManager.CALL_STATE_IDLE, "");
        ShadowLooper.idleMainLooper();
        assertTrue(follow() instanceof PrivusMonitorActivity);
        // After the monitor activity, DeactivatedActivity is the next one started.
        assertEquals(DeactivatedActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // A deactivated reply that arrives after the call has ended marks the account too.
        prefs.setIsDeactivated(false);
        // Clearing the flag and turning caller ID off makes the lookup run after the call ends, so
        // the reply arrives when no call is ringing.
        prefs.setOptionCallerId(false);
        call(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        call(TelephonyManager.CALL_STATE_IDLE, "");
        TestSupport.waitFor(() -> prefs.getIsDeactivated());
    }

    @Test
    public void aStoppedMonitorNoLongerLooksUpCalls() throws Exception {
        // Destroying the service must leave later calls with no lookup.
        monitor().destroy();
        assertCallIgnored(app);
    }
}
