/*
 * Tests the video interstitial of the "video" placement through ProxyVunglePub. @Before requests
 * an interstitial, checks it is ready and displays it, so every test starts with a video playing.
 * Time is then moved forward on the main looper to play out watching. One test watches to the end
 * and expects the placement paused, a close broadcast with the open time, and no new video. The
 * other leaves early and expects the placement reset and a toast.
 */
package com.cysario.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.vungle.sdk.VunglePub;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The video interstitial of placement "video" (video SDK stand-in, 15 s videos). */
@RunWith(RobolectricTestRunner.class)
public class AdInterstitialTest {

    private Activity activity;
    private AdPlacement placement;
    private ProxyVunglePub proxy;

    @Before
    public void displayVideo() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        placement = PlacementManager.getInstance().getPlacement(activity, "video");
        proxy = new ProxyVunglePub(activity, placement);
        proxy.requestInterstitial(activity, new HashMap<String, Object>());
        assertTrue(proxy.isInterstitialReady());
        proxy.displayInterstitial(activity);
        // Once displayed, the proxy reports not ready while the video plays.
        assertFalse(proxy.isInterstitialReady());   // playing
    }

    @Test
    public void videoWatchedToEndPausesPlacementAndBroadcastsClose() {
        // Advances the main looper by the full video length, so the callbacks for the video's end
        // run.
        ShadowLooper.idleMainLooper((long) VunglePub.VIDEO_LENGTH, TimeUnit.SECONDS);

        assertTrue(placement.ispaused_until(activity));
        Intent closed = lastBroadcast();
        assertEquals("com.cysario.adlib.interstitial.closed", closed.getAction());
        assertEquals("video", closed.getStringExtra("placement"));
        // The open duration is in milliseconds: 15 s watched gives 15000.
        assertEquals(15000, closed.getIntExtra("1l-open-duration", 0));
        // With the placement paused, displaying plays nothing, so the proxy stays ready.
        proxy.displayInterstitial(activity);        // paused: no video
        assertTrue(proxy.isInterstitialReady());
    }

    @Test
    public void viewShortOf80PercentResetsPlacement() {
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        // 11 of 15 s is about 73%, under the 80% a full view needs, so the placement is not
        // paused.
        proxy.pause();                               // the app leaves: the video stops at 11 of 15 s

        assertFalse(placement.ispaused_until(activity));
        assertEquals("Watch the whole video to earn your free lookups.", ShadowToast.getTextOfLatestToast());
        // The broadcast reports the time actually watched, 11 s as 11000 ms.
        assertEquals(11000, lastBroadcast().getIntExtra("1l-open-duration", 0));
        proxy.displayInterstitial(activity);
        assertFalse(proxy.isInterstitialReady());   // offered again: plays
        // Lets the replayed video run out, so it does not stay playing past the test.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);   // let it end
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The shadow keeps broadcasts in sending order, so the last element is the newest.
        return sent.get(sent.size() - 1);
    }
}
