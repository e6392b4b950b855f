/*
 * Tests that an incoming call or text makes the monitor services fetch the caller's spoken-name
 * audio, keep it in PrivusMobile.audioCache under the ten-digit number, and play it through a
 * media player. The first test uses the default test server and counts its /audio requests. The
 * other two tests stop that server and answer lookups and audio from ownServer on the same port,
 * so each caller's reply can be delayed or made to fail. restoreServer then puts a new default
 * server back in place.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.PrivusServer;

/** The caller's name spoken on a call, fetched once and then played from the audio cache. */
@RunWith(RobolectricTestRunner.class)
public class SpokenNameTest {

    /**
     * Set only by ownServer; restoreServer uses it to tell whether the default server was
     * replaced.
     */
    private HttpServer own;
    /**
     * Holds the query strings of the /audio requests. They are written from the server's pool
     * threads and read from the test thread.
     */
    private final List<String> audioRequests = new CopyOnWriteArrayList<String>();

    /**
     * In the stand-in's place: every number is found (5551234567 is Jane Smith, any other Robert
     * Jones); Jane's audio comes after a second, Robert's at once or, with robertFails, never (500).
     */
    private void ownServer(boolean robertFails) throws IOException {
        // The default server is stopped first so that its port can be bound again here.
        TestSupport.server.stop();
        own = HttpServer.create(new InetSocketAddress("127.0.0.1", PrivusServer.PORT), 0);
        // A cached thread pool lets Robert's reply be served while Jane's delayed reply is still
        // pending, rather than waiting behind it.
        own.setExecutor(Executors.newCachedThreadPool());
        own.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean jane = query.contains("pn=5551234567");
            if (exchange.getRequestURI().getPath().equals("/audio")) {
                audioRequests.add(query);
                if (jane)
                    sleep(1000);
                else if (robertFails) {
                    // A length of -1 means no body follows the 500 status.
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                    return;
                }
                reply(exchange, jane ? "JANE" : "ROBERT");
            } else {
                // Every path other than /audio answers as a found lookup in the form
                // Status=S&Reply=name&Verbal=, with Verbal left empty.
                reply(exchange, "Status=S&Reply=" + (jane ? "Jane+Smith" : "Robert+Jones") + "&Verbal=");
            }
        });
        own.start();
    }

    @After
    public void restoreServer() throws IOException {
        if (own != null) {
            own.stop(0);
            // A new default server is built because freshApp creates one only when the field is
            // null.
            TestSupport.server = new PrivusServer(new File("target/uploads"));
        }
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static boolean cached(String number) {
        try {
            // Checked exceptions are rethrown as AssertionError so the check can be used inside a
            // waitFor lambda.
            return PrivusMobile.audioCache.found(number);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void nameAudioFetchedCachedAndPlayedOnChosenChannel() throws Exception {
        Context app = TestSupport.freshApp();
        PrivusPreferences prefs = TestSupport.registered(app);
        // The music channel is chosen so that the player's stream type can be checked as
        // STREAM_MUSIC.
        prefs.setSpeakerChannel(PrivusPreferences.Stream.Music);
        // The host's part: the device plays any audio, 100 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
        // Every MediaPlayer created records its shadow, so the list's size counts the playbacks.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.buildService(PhoneMonitorService.class).create().startCommand(0, 1);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        for (int call = 1; call <= 2; call++) {
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
            TestSupport.waitFor(() -> {
                // The looper advances 100 ms at a time so that the 100 ms clip can finish and the
                // voice-cue flag can be set.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return prefs.getVoiceCuePlayed();
            });
            // The call ends before the next ring, so the second pass starts from idle.
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
            assertEquals(call, players.size());
            assertEquals(AudioManager.STREAM_MUSIC, players.get(call - 1).getTheAudioStreamType());
            assertEquals(100, players.get(call - 1).getCurrentPositionRaw());   // played to its end,
            assertEquals(ShadowMediaPlayer.State.END, players.get(call - 1).getState());   // then released
            // After call 1 the audio is cached; call 2 then has to play it from the cache, which
            // the single /audio request counted below confirms.
            assertTrue(PrivusMobile.audioCache.found("5551234567"));
        }
        // Fetched once, from the audio URL with the caller's name; the second call played the cache.
        assertEquals(1, TestSupport.server.requests.stream().filter(r -> r.startsWith("/audio")).count());
        assertTrue(TestSupport.server.requests.stream().anyMatch(r -> r.startsWith("/audio") && r.contains("name=Jane+Smith")));
    }

    @Test
    public void aCallAndATextAtOnceEachKeepTheirOwnCallersAudio() throws Exception {
        Context app = TestSupport.freshApp();
        TestSupport.registered(app);
        ownServer(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Robolectric.buildService(PhoneMonitorService.class).create().startCommand(0, 1);
        Robolectric.buildService(SMSMonitorService.class).create().startCommand(0, 1);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        // Jane's reply is held back for a second, so the text below arrives while her download is
        // still open.
        TestSupport.waitFor(() -> audioRequests.size() == 1);   // Jane's audio is on its way
        // Robert's message is broadcast while Jane's audio is pending; each cache entry must then
        // hold its own caller's bytes.
        app.sendBroadcast(CallerIdSmsTest.text(CallerIdSmsTest.PDU_ROBERT));
        TestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return cached("5551234567") && cached("5559876543");
        });
        assertArrayEquals("JANE".getBytes(StandardCharsets.UTF_8), PrivusMobile.audioCache.load("5551234567"));
        assertArrayEquals("ROBERT".getBytes(StandardCharsets.UTF_8), PrivusMobile.audioCache.load("5559876543"));
    }

    @Test
    public void aFailedAudioDownloadIsNeitherCachedNorPlayed() throws Exception {
        Context app = TestSupport.freshApp();
        TestSupport.registered(app);
        ownServer(true);
        // The audio of an earlier caller, still on the device.
        Files.write(new File(PrivusMobile.getFilesDir(app), "audio.mp3").toPath(), "JANE".getBytes(StandardCharsets.UTF_8));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.buildService(PhoneMonitorService.class).create().startCommand(0, 1);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+15559876543");
        TestSupport.waitFor(() -> audioRequests.size() == 1);
        // Gives the failed response time to be handled before checking that nothing was cached or
        // played.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(PrivusMobile.audioCache.found("5559876543"));
        assertTrue(players.isEmpty());
    }
}
