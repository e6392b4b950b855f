/*
 * Tests caller ID for text messages. monitor starts SMSMonitorService for a fresh registered app,
 * and text wraps a hex PDU as the "pdus" extra of an SMS_RECEIVED broadcast that the service's
 * receiver handles. Lookups are counted from the /lookup requests the local server records. Tests
 * poll, because lookups run off the main thread while their replies are posted to the main looper,
 * which runs only when idled. They cover opening add-to-contacts, the text cache, broadcasting
 * instead of saving, two texts close together, name lookup off, a stopped service and text ID off.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Caller ID for text messages, from SMSMonitorService's receiver. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdSmsTest {

    /** A GSM SMS-DELIVER PDU from +15551234567 (Jane Smith in the server's directory). */
    private static final String PDU = "07911326040000F0040B915155214365F700007140131200000002E834";
    /** The same from +15559876543 (Robert Jones). */
    static final String PDU_ROBERT = "07911326040000F0040B915155896745F300007140131200000002E834";

    private Context app;
    private PrivusPreferences prefs;
    private ShadowApplication device;
    private ServiceController<SMSMonitorService> service;

    private void monitor() throws Exception {
        app = TestSupport.freshApp();
        prefs = TestSupport.registered(app);
        prefs.setOptionAudioAnnounce(false);
        // The shadow records the activities started and broadcasts sent, which the tests read
        // back.
        device = shadowOf((android.app.Application) app);
        service = Robolectric.buildService(SMSMonitorService.class).create().startCommand(0, 1);
    }

    static Intent text(String pdu) {
        // The extra is an Object[] holding one byte[] per PDU; HexFormat turns the hex text into
        // those bytes.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { HexFormat.of().parseHex(pdu) });
    }

    private void sms() {
        sms(PDU);
    }

    private void sms(String pdu) {
        app.sendBroadcast(text(pdu));
        // Idling delivers the broadcast to the service's receiver.
        ShadowLooper.idleMainLooper();
    }

    private long lookups() {
        // Counts only requests whose path starts with /lookup, ignoring the app's other calls to
        // the server.
        return TestSupport.server.requests.stream().filter(r -> r.startsWith("/lookup")).count();
    }

    /** Waits for the server to see n lookups, leaving the main thread's queue as it is. */
    private void awaitLookups(int n) throws InterruptedException {
        // Up to 500 × 20 ms (10 s); it sleeps rather than idling, so posted replies stay queued,
        // and the final equality also fails if more than n arrived.
        for (int i = 0; i < 500 && lookups() < n; i++)
            Thread.sleep(20);
        assertEquals(n, lookups());
    }

    @Test
    public void smsFromKnownSenderOpensAddToContacts() throws Exception {
        monitor();
        sms();
        TestSupport.waitFor(() -> device.peekNextStartedActivity() != null);
        assertEquals(AddToContactsActivity.class.getName(), device.getNextStartedActivity().getComponent().getClassName());
        assertEquals("+15551234567", prefs.getLastCallerNumber());
        assertEquals("Jane Smith", prefs.getLastCallerId());
    }

    @Test
    public void repeatWithinTextIdDelayIsAnsweredFromTextCache() throws Exception {
        monitor();
        sms();
        TestSupport.waitFor(() -> device.peekNextStartedActivity() != null);
        // One lookup so far; the repeat below from the same sender must not add another.
        assertEquals(1, lookups());
        sms();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // Still one lookup: the repeat inside the text ID delay was answered from the cache.
        assertEquals(1, lookups());
    }

    @Test
    public void neverSaveBroadcastsTheMessageInstead() throws Exception {
        monitor();
        prefs.setNeverSaveToContacts(true);
        sms();
        TestSupport.waitFor(() -> device.getBroadcastIntents().stream()
                .anyMatch(i -> "com.syderex.action.MESSAGE_FROM_SERVER".equals(i.getAction())));
        Intent sent = device.getBroadcastIntents().stream()
                .filter(i -> "com.syderex.action.MESSAGE_FROM_SERVER".equals(i.getAction())).findFirst().get();
        // The message is the number and the name on separate lines.
        assertEquals("+15551234567\nJane Smith", sent.getStringExtra("Message"));
        assertTrue(sent.getStringExtra("Response").contains("Status=S"));
        // With never-save, the last caller name stays empty.
        assertEquals("", prefs.getLastCallerId());
        // The manifest receiver opens PrivusMonitorActivity for it; no add-to-contacts screen.
        assertEquals(PrivusMonitorActivity.class.getName(), device.getNextStartedActivity().getComponent().getClassName());
        // No second activity is queued, so the add-to-contacts screen was not opened.
        assertNull(device.getNextStartedActivity());
    }

    @Test
    public void twoTextsCloseTogetherAreEachHandledWithTheirOwnReply() throws Exception {
        monitor();
        prefs.setNeverSaveToContacts(true);
        // Calls the receiver directly, without idling, and waits for each lookup before sending
        // the next, so both replies are queued on the main thread together.
        service.get().receiver.onReceive(app, text(PDU));
        awaitLookups(1);
        service.get().receiver.onReceive(app, text(PDU_ROBERT));
        awaitLookups(2);
        Thread.sleep(500);   // both replies wait on the main thread
        ShadowLooper.idleMainLooper();
        List<String> replies = device.getBroadcastIntents().stream()
                .filter(i -> "com.syderex.action.MESSAGE_FROM_SERVER".equals(i.getAction()))
                .map(i -> i.getStringExtra("Response")).collect(Collectors.toList());
        assertEquals(2, replies.size());
        // Each broadcast must carry the reply for its own sender, not one reply twice.
        assertTrue(replies.toString(), replies.stream().anyMatch(r -> r.contains("Reply=Jane+Smith"))
                && replies.stream().anyMatch(r -> r.contains("Reply=Robert+Jones")));
    }

    @Test
    public void withNameLookupOffATextIsNotCachedUnderAnEarlierSendersName() throws Exception {
        monitor();
        sms();
        TestSupport.waitFor(() -> device.peekNextStartedActivity() != null);
        prefs.setOptionNameLookup(false);
        sms(PDU_ROBERT);
        // The number is stored as soon as the broadcast is idled, even with name lookup off.
        assertEquals("+15559876543", prefs.getLastCallerNumber());
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // The cache, keyed here by the ten digits without the country code, must not hold the
        // second sender.
        assertFalse(PrivusMobile.textCache.found("5559876543"));
    }

    @Test
    public void aStoppedMonitorNoLongerLooksUpTexts() throws Exception {
        monitor();
        service.destroy();
        sms();
        // A destroyed service leaves the last caller empty and makes no lookup.
        assertEquals("", prefs.getLastCallerNumber());
        assertEquals(0, lookups());
    }

    @Test
    public void textIdOffLooksNothingUp() throws Exception {
        monitor();
        prefs.setEnableTextId(false);
        sms();
        // With text ID off the receiver stores no caller and looks nothing up.
        assertEquals("", prefs.getLastCallerNumber());
        assertEquals(0, lookups());
    }
}
