/*
 * Exercises PrivusMobile, the main screen, against the PrivusServer held in TestSupport.server. It
 * covers lookups typed into the number box, commands typed into the same box, and the options
 * menu. Each test builds the screen on a registered device, then reads results from the latest
 * alert dialog, the server's recorded request paths, the shadow application's queues and the
 * preferences. enter() waits for the Lookup button to be enabled again, which marks the end of a
 * background lookup. select() drives the menu through the activity's own create, prepare and
 * selected callbacks.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import stubs.PrivusServer;

/** The main screen: lookup, typed commands and the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private ShadowApplication host;
    private PrivusPreferences prefs;
    private PrivusMobile main;
    /**
     * This is the same list the server records request paths into, so clearing it here lets a test
     * prove that nothing was sent.
     */
    private List<String> requests;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestSupport.freshApp();
        host = shadowOf(app);
        prefs = TestSupport.registered(app);
        requests = TestSupport.server.requests;
        main = Robolectric.buildActivity(PrivusMobile.class).setup().get();
        // Clearing the queue means a later getNextStartedActivity returns only what the test
        // itself caused.
        host.clearNextStartedActivities();   // the monitor screen, started as the services are not running
    }

    @Test
    public void lookupAddsAFoundNumberShowsTheFailureTextAndRefusesShortNumbers() throws Exception {
        enter("555-123-4567");
        // Dashes are stripped before sending, so "555-123-4567" goes out as pn=5551234567.
        assertTrue(requests.get(0).startsWith("/lookup?") && requests.get(0).contains("pn=5551234567"));
        // A found name is both broadcast as ADD_CONTACT and stored as the last caller id.
        assertTrue(addContactSent());
        assertEquals("Jane Smith", prefs.getLastCallerId());

        enter("5550001111");
        assertEquals("No name found for 5550001111", message());

        // Broadcasts and requests are cleared first, so the short-number case can show that
        // nothing was sent and no contact was added.
        host.clearBroadcastIntents();
        requests.clear();
        enter("555123");
        // The message is formatted with 10, the minimum length, while "555123" has only six
        // digits.
        assertEquals(String.format(app.getString(R.string.error_phone_number_too_short), 10), message());
        assertTrue(requests.isEmpty());
        assertFalse(addContactSent());
    }

    @Test
    public void lookupWithTheServerDownSaysSoAndADeactivatedReplyMarksTheAccount() throws Exception {
        // With the server stopped the lookup cannot connect. The finally block installs a new
        // PrivusServer writing to target/uploads, so the next lookup and later tests have a server
        // again.
        TestSupport.server.stop();
        try {
            enter("5551234567");
            assertEquals("Lookup Failed.  Cannot connect to server", message());
        } finally {
            TestSupport.server = new PrivusServer(new File("target/uploads"));
        }
        // With this customer id the lookup reply marks the account deactivated.
        prefs.setCustId("+15550000000");
        enter("5551234567");
        assertTrue(prefs.getIsDeactivated());
    }

    @Test
    public void lookupWithNeverSaveShowsNumberAndName() throws Exception {
        // Never-save stops the contact broadcast and instead shows the number and name on two
        // lines.
        prefs.setNeverSaveToContacts(true);
        enter("5559876543");
        assertEquals("5559876543\nRobert Jones", message());
        assertFalse(addContactSent());
    }

    @Test
    public void lookupWithNameLookupDisabledAsksAboutBuyingAndYesOpensTheBuyPage() throws Exception {
        // With name lookup off no request is sent, and answering yes opens the buy page and turns
        // the feature on.
        prefs.setOptionNameLookup(false);
        enter("5551234567");
        assertEquals(app.getString(R.string.error_feature_disabled), message());
        assertTrue(requests.isEmpty());
        clickYes();
        String buy = app.getString(R.string.url_buy_now).replace("[country_code]", "1")
                .replace("[vendor_id]", app.getString(R.string.vendor_id));
        assertEquals(buy, host.getNextStartedActivity().getDataString());
        assertTrue(prefs.getOptionNameLookup());
    }

    @Test
    public void typedCommandsChangeTheirSettingAndConfirm() throws Exception {
        // command() types the named command and expects the named confirmation and an emptied box;
        // activating the test server moves lookups under the /test/ path.
        command("test_server_activate", "msg_test_server_activated");
        enter("5551234567");
        assertTrue(requests.get(0).startsWith("/test/lookup?"));
        command("test_server_deactivate", "msg_test_server_deactivated");
        assertFalse(prefs.getIsTestServerActive());

        command("cmd_contact_log_on", "msg_contact_logging_on");
        assertTrue(prefs.getIsContactLogEnabled());
        command("cmd_contact_log_off", "msg_contact_logging_off");
        assertFalse(prefs.getIsContactLogEnabled());

        // fillCaches puts one entry in each cache, so each clear is visible by count: clearing
        // text leaves the audio entry at 1.
        fillCaches();
        command("cmd_clear_text_cache", "msg_cache_textid_cleared");
        assertEquals(0, PrivusMobile.textCache.getCacheCount());
        assertEquals(1, PrivusMobile.audioCache.getCacheCount());
        command("cmd_clear_audio_cache", "msg_cache_audio_cleared");
        assertEquals(0, PrivusMobile.audioCache.getCacheCount());
        fillCaches();
        command("cmd_clear_cache", "msg_cache_cleared");
        assertEquals(0, PrivusMobile.textCache.getCacheCount() + PrivusMobile.audioCache.getCacheCount());

        // Index n of this list is the stream that channel command n selects, for both the
        // Bluetooth and speaker settings. The loop covers commands 0 through 6.
        List<PrivusPreferences.Stream> channels = Arrays.asList(PrivusPreferences.Stream.Alarm,
                PrivusPreferences.Stream.DTMF, PrivusPreferences.Stream.Music, PrivusPreferences.Stream.Notification,
                PrivusPreferences.Stream.Ring, PrivusPreferences.Stream.System, PrivusPreferences.Stream.Voice_Call);
        for (int n = 0; n < 7; n++) {
            enter(string("cmd_bluetooth_channel_" + n));
            assertEquals(String.format(app.getString(R.string.msg_bluetooth_channel), n), message());
            enter(string("cmd_speaker_channel_" + n));
            assertEquals(String.format(app.getString(R.string.msg_speaker_channel), n), message());
            assertEquals(channels.get(n), prefs.getBluetoothChannel());
            assertEquals(channels.get(n), prefs.getSpeakerChannel());
        }
    }

    @Test
    public void menuShowsAboutOpensHelpAndCloseYesStopsBothServices() throws Exception {
        select(R.id.about);
        for (int id : new int[] { R.string.version, R.string.build, R.string.copyright, R.string.patent })
            assertTrue(message().contains(app.getString(id)));
        select(R.id.help);
        assertEquals(app.getString(R.string.url_support_ticket), host.getNextStartedActivity().getDataString());

        // Close asks for confirmation, and yes stops phone then SMS monitoring and finishes the
        // screen.
        select(R.id.close);
        assertEquals(app.getString(R.string.confirm_exit), message());
        clickYes();
        assertEquals(PhoneMonitorService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        assertEquals(SMSMonitorService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void loggingWritesTheLogAndSendLogUploadsItThenTurnsLoggingOff() throws Exception {
        File log = new File(PrivusMobile.getFilesDir(app), "PrivusMobile.log");
        // The first selection turns logging on and creates the log file under
        // PrivusMobile.getFilesDir, and the second turns it off and deletes the file.
        select(R.id.logging);
        assertTrue(prefs.getIsLoggingEnabled() && log.exists());
        select(R.id.logging);
        assertFalse(prefs.getIsLoggingEnabled() || log.exists());

        // Logging is switched on again so Send Log has a file to upload, and that file already
        // holds the build string.
        select(R.id.logging);
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains(app.getString(R.string.build)));
        File uploads = new File("target/uploads");
        uploads.mkdirs();
        // The files present before the upload are remembered, so exactly one new file can be found
        // afterwards.
        List<String> before = Arrays.asList(uploads.list());
        select(R.id.send_log);
        // Send Log finishes in the background, and its result dialog marks completion.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        File[] sent = uploads.listFiles((dir, name) -> !before.contains(name));
        assertEquals(1, sent.length);
        // The uploaded file must begin with the local log text as read before sending.
        assertTrue(new String(Files.readAllBytes(sent[0].toPath()), "UTF-8").startsWith(text));
        // The customer id is URL-encoded, so "+1" appears as "%2B1" followed by the device number.
        assertTrue(requests.get(requests.size() - 1).startsWith("/upload_log?cid=%2B1" + TestSupport.DEVICE_NUMBER));
        assertEquals(app.getString(R.string.status_log_sent), message());
        // After a successful send, logging is off and the local file is gone.
        assertFalse(prefs.getIsLoggingEnabled() || log.exists());
    }

    /** Types into the number box, presses Lookup and waits for the lookup, if any, to finish. */
    private void enter(String text) throws InterruptedException {
        ((EditText) main.findViewById(R.id.EditText_PhoneNumber)).setText(text);
        Button lookup = (Button) main.findViewById(R.id.Button_Lookup);
        lookup.performClick();
        // Lookup is disabled while a request runs, so waiting for it to be enabled again means the
        // result dialog is in place.
        TestSupport.waitFor(lookup::isEnabled);
    }

    private void command(String command, String confirmation) throws InterruptedException {
        enter(string(command));
        assertEquals(string(confirmation), message());
        // Typed commands empty the number box after confirming.
        assertEquals("", ((EditText) main.findViewById(R.id.EditText_PhoneNumber)).getText().toString());
    }

    private String string(String name) {
        // Resolves a string resource by its name, so names such as "cmd_speaker_channel_" plus an
        // index can be built at run time.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private void fillCaches() throws Exception {
        PrivusMobile.textCache.save("5551234567", new byte[] { 1 }, 1);
        PrivusMobile.audioCache.save("5551234567", new byte[] { 1 }, 1);
    }

    /** Opens the main screen's options menu as the platform does and picks an enabled item. */
    private void select(int id) {
        // The PopupMenu only supplies a real Menu for the activity to fill, and the anchor view is
        // needed only to construct it.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.Button_Lookup)).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        // Requiring the item to be enabled makes a hidden or disabled item fail here, rather than
        // selecting it with no effect.
        assertTrue(menu.findItem(id).isEnabled());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        ShadowLooper.idleMainLooper();
    }

    private boolean addContactSent() {
        // Scans every broadcast since the last clear, not only the newest one.
        return host.getBroadcastIntents().stream().anyMatch(i -> "com.syderex.action.ADD_CONTACT".equals(i.getAction()));
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void clickYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
