/*
 * Runs RegisterAdEventRunnable on its own thread against a local AnalyticsServer, then checks what
 * it posts and what it saves from the reply. setUp saves settings whose events URL points at the
 * server, and a user state with a device id and an Android id; the runnable reads both back from
 * disk. Each event is joined to completion before anything is asserted.
 */
package com.tordara.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class AdEventAnalyticsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AnalyticsServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port.
        server = new AnalyticsServer(0);
        // Saved settings point at the stand-in; saved ids as the app keeps them.
        UserSettingsAndroid settings = new UserSettingsAndroid();
        settings.fromJsonNetwork("{\"adeventsandroidurl\":\"" + server.url(AnalyticsServer.EVENTS_PATH) + "\"}");
        settings.saveToDisk(app);
        UserState.getInstance().fromJsonNetwork("{\"deviceid\":\"dev1\",\"androidid\":\"and1\"}");
        UserState.getInstance().saveToDisk(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void runEvent() throws InterruptedException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("age", "30");
        // A non-String value, which the assertion on tp below expects to be left out.
        params.put("count", 3);
        // REQUEST and CLICK are sent in one run, and the posted JSON is expected to carry an equal
        // object for each.
        Thread t = new Thread(new RegisterAdEventRunnable(app, Arrays.asList(RegisterAdEventRunnable.EventType.REQUEST,
                RegisterAdEventRunnable.EventType.CLICK), params, "site7", 42, "10.0.0.5"));
        t.start();
        // Joining ensures the post and the settings save have finished before the test reads the
        // server or the disk.
        t.join();
    }

    private static UserSettingsAndroid savedSettings(Context c) {
        UserSettingsAndroid settings = new UserSettingsAndroid();
        settings.loadFromDisk(c);
        return settings;
    }

    @Test
    public void runPostsEventToSavedUrlAndSavesReturnedSettings() throws Exception {
        String next = server.url(AnalyticsServer.EVENTS_PATH + "/next");
        // The reply will carry this new URL, and the runnable is expected to save it as the events
        // URL.
        server.setAdEventsAndroidUrl(next);
        runEvent();

        assertEquals(1, server.events().size());
        JSONObject posted = new JSONObject(server.events().get(0));
        assertEquals("dev1", posted.getString("deviceid"));
        assertEquals("and1", posted.getString("androidid"));
        // No advertising id was saved, so the key has to be absent, not empty.
        assertFalse(posted.has("androidadvertisingid"));
        assertEquals(app.getPackageName(), posted.getString("p"));
        assertEquals("10.0.0.5", posted.getString("ip"));
        // The host's default network, not Wi-Fi.
        assertEquals(0, posted.getInt("wifi"));
        // No impression type was passed, so no impressions object is posted.
        assertFalse(posted.has("impressions"));
        JSONObject click = posted.getJSONObject("clicks");
        assertEquals(click.toString(), posted.getJSONObject("requests").toString());
        assertEquals("site7", click.getString("sid"));
        assertEquals(42, click.getLong("bid"));
        // Only String target params are sent.
        assertEquals("[{\"n\":\"age\",\"v\":\"30\"}]", click.getJSONArray("tp").toString());

        assertEquals(next, savedSettings(app).getAdEventsAndroidUrl());
    }

    @Test
    public void stopForGoodFromReplyIsSavedAndNothingIsSentAfter() throws Exception {
        server.setStopForGood(true);
        runEvent();
        assertTrue(savedSettings(app).isStopForGood());

        // Once stopForGood is saved, this second run must post nothing, so the server still holds
        // one event.
        runEvent();
        assertEquals(1, server.events().size());
    }

    @Test
    public void targetParamJsonLeavesOutUnsetFieldsAndEmptyTargetList() throws Exception {
        TargetParamAndroidPostData data = new TargetParamAndroidPostData();
        data.setSiteid("site7");
        data.setTp(new ArrayList<TargetParamAndroidPostData.TargetParam>());
        // Only siteid is written: unset fields are left out, and so is the empty tp list.
        assertEquals("{\"siteid\":\"site7\"}", data.toJson());
    }
}
