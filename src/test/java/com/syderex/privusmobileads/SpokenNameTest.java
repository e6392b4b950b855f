package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 15: the caller's name spoken on a call, fetched once and then played from the audio cache. */
@RunWith(RobolectricTestRunner.class)
public class SpokenNameTest {

    @Test
    public void nameAudioFetchedCachedAndPlayedOnChosenChannel() throws Exception {
        Context app = TestSupport.freshApp();
        PrivusPreferences prefs = TestSupport.registered(app);
        prefs.setSpeakerChannel(PrivusPreferences.Stream.Music);
        // The host's part: the device plays any audio, 100 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.buildService(PhoneMonitorService.class).create().startCommand(0, 1);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        for (int call = 1; call <= 2; call++) {
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
            TestSupport.waitFor(() -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return prefs.getVoiceCuePlayed();
            });
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
            assertEquals(call, players.size());
            assertEquals(AudioManager.STREAM_MUSIC, players.get(call - 1).getTheAudioStreamType());
            assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(call - 1).getState());
            assertTrue(PrivusMobile.audioCache.found("5551234567"));
        }
        // Fetched once, from the audio URL with the caller's name; the second call played the cache.
        assertEquals(1, TestSupport.server.requests.stream().filter(r -> r.startsWith("/audio")).count());
        assertTrue(TestSupport.server.requests.stream().anyMatch(r -> r.startsWith("/audio") && r.contains("name=Jane+Smith")));
    }
}
