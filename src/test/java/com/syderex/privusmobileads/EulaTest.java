/*
 * Checks the licence dialog that PrivusMonitorActivity shows on a fresh install. setUp builds the
 * monitor activity, which leaves the licence as the latest alert dialog. The helpers read that
 * dialog's title and press its buttons, draining the main looper after each press so any follow-up
 * dialog or activity start has happened before the assertions. One test accepts and expects
 * registration next; the other walks the decline confirmation both ways.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The licence shown by ProcessState on a first run. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestSupport.freshApp();
        // The activity is kept so that Eula.isAccepted and isFinishing can be checked against it.
        activity = Robolectric.buildActivity(PrivusMonitorActivity.class).setup().get();
    }

    private static AlertDialog latest() {
        // Robolectric tracks only the most recently shown alert dialog, so after each press this
        // returns whichever dialog the click led to.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return shadowOf(latest()).getTitle().toString();
    }

    private static void press(int button) {
        latest().getButton(button).performClick();
        // Click handlers can post work to the main looper, and idling it makes that work finish
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void acceptShowsTheAssetRecordsItAndRoutingGoesOn() throws Exception {
        // The asset named by eula_asset_name is read as UTF-8 and compared after trimming, so
        // whitespace at either end of the file does not fail the test.
        try (InputStream in = app.getAssets().open(app.getString(R.string.eula_asset_name))) {
            String licence = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(licence.trim(), shadowOf(latest()).getMessage().toString().trim());
        }
        assertEquals(app.getString(R.string.eula_title), title());

        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting records acceptance where Eula.isAccepted reads it, and routing goes on to
        // registration in the same run.
        assertTrue(Eula.isAccepted(activity));
        assertEquals(RegisterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineAsksNoShowsLicenceAgainYesCloses() {
        // Declining opens a confirmation, and its negative button returns to the licence without
        // finishing the activity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.confirm_decline_title), title());
        assertEquals(app.getString(R.string.confirm_decline), shadowOf(latest()).getMessage().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.eula_title), title());
        assertFalse(activity.isFinishing());

        // Declining again brings the confirmation back, and its positive button ends the activity
        // without recording acceptance.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(Eula.isAccepted(activity));
    }
}
