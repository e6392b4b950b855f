/*
 * Tests PrivusBroadcastReceiver through broadcasts sent on the Robolectric application. Boot must
 * start the phone and SMS monitor services. A MESSAGE_FROM_SERVER broadcast must open
 * PrivusMonitorActivity, which shows the message in a dialog. Nothing sent runs until the main
 * looper is idled, and started activities are only built when follow is called, so each test
 * alternates sending, idling and following.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** PrivusBroadcastReceiver, as declared in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    @Test
    public void bootStartsBothMonitorServices() throws Exception {
        Context app = TestSupport.freshApp();
        ShadowApplication device = shadowOf((Application) app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // getNextStartedService takes services in the order they were started, so the phone
        // monitor must start before the SMS monitor.
        assertEquals(PhoneMonitorService.class.getName(), device.getNextStartedService().getComponent().getClassName());
        assertEquals(SMSMonitorService.class.getName(), device.getNextStartedService().getComponent().getClassName());
    }

    /** The reply handed on as "Response" reaches processFeatureActivations (IsReRegPopup=XX). */
    @Test
    public void serverMessageIsShownAndItsReplyActedOn() throws Exception {
        Context app = TestSupport.freshApp();
        PrivusPreferences prefs = TestSupport.registered(app);
        app.sendBroadcast(new Intent("com.syderex.action.MESSAGE_FROM_SERVER")
                .putExtra("Message", "Please confirm your order")
                .putExtra("Response", "Status=S&Reply=Jane+Smith&IsReRegPopup=XX"));
        ShadowLooper.idleMainLooper();
        // The receiver has only queued the activity; the reply has not been acted on yet, so the
        // flag is still false.
        assertFalse(prefs.getIsOrderVerificationRequired());

        assertTrue(CallerIdCallTest.follow() instanceof PrivusMonitorActivity);
        // Idles again so the dialog posted by the newly built activity is shown.
        ShadowLooper.idleMainLooper();
        assertEquals("Please confirm your order",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Only once the monitor activity handles the "Response" extra does the order verification
        // flag turn true.
        assertTrue(prefs.getIsOrderVerificationRequired());
    }

    @Test
    public void openOnAServerMessageOpensTheLinkItQuotes() throws Exception {
        Context app = TestSupport.freshApp();
        TestSupport.registered(app);
        app.sendBroadcast(new Intent("com.syderex.action.MESSAGE_FROM_SERVER")
                .putExtra("Message", "Renew at <a href=\"http://localhost:8765/buy?cc=1\">our store</a>"));
        ShadowLooper.idleMainLooper();
        CallerIdCallTest.follow();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the message with its HTML tags stripped, keeping the link text.
        assertEquals("Renew at our store", shadowOf(dialog).getMessage().toString());
        // The negative button is the one that opens the link.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowApplication device = shadowOf((Application) app);
        // Each getNextStartedActivity takes the next intent off the queue: first
        // PrivusMonitorActivity, then one whose data is the quoted URL.
        assertEquals(PrivusMonitorActivity.class.getName(), device.getNextStartedActivity().getComponent().getClassName());
        assertEquals("http://localhost:8765/buy?cc=1", device.getNextStartedActivity().getDataString());
    }
}
