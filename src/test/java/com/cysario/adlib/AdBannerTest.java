/*
 * Robolectric tests that start the app's main activity against a local ad server on port 443 and
 * follow the banner's AdView from start to finish. They check the ad request body, the HTML handed
 * to the inner WebView, the request and click events the server records, the listener callbacks
 * seen through the log, and the WebView and chrome client hooks. Each test calls
 * TestSupport.freshApp first. The server field is shared with the @After method, so a started
 * server is stopped even when an assertion fails.
 */
package com.cysario.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.syderex.privusmobileads.PrivusMobile;
import com.syderex.privusmobileads.R;
import com.syderex.privusmobileads.TestSupport;

import stubs.AdServer;

/** The banner of the main screen, from the ad server (stand-in on ads-qa.example:443). */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    /**
     * JUnit makes a new instance per test, so this stays null in any test that starts no server,
     * and stopServer then skips it.
     */
    private AdServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    @Test
    public void mainScreenLoadsAdFromServerAndClickOpensAdActivity() throws Exception {
        TestSupport.freshApp();
        server = new AdServer();
        server.start(443);
        Activity main = Robolectric.buildActivity(PrivusMobile.class).setup().get();
        // The AdView's first child is the WebView that shows the ad, and its shadow records the
        // data it was last loaded with.
        WebView web = (WebView) ((AdView) main.findViewById(R.id.adview)).getChildAt(0);

        // The ad loads asynchronously, so waitFor polls until the WebView has data; by then the ad
        // request has reached the server.
        TestSupport.waitFor(() -> shadowOf(web).getLastLoadData() != null);
        String request = server.adRequests.get(0);
        // The request body must carry the app id, placement and site as JSON fields; passing the
        // body as the message shows the whole request when one is missing.
        assertTrue(request, request.contains("\"ola_id\":\"privuscallerid\"")
                && request.contains("\"placement\":\"global\"") && request.contains("\"siteid\":\"privus-banner\""));
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Offer for privuscallerid users"));
        // The newline after <body> must survive, so the lines of the reply are not joined into
        // one.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("<body>\n<a "));   // its lines kept apart
        // One "request" event is posted to the server after the ad is shown, also asynchronously.
        TestSupport.waitFor(() -> server.events.size() == 1);
        assertTrue(server.events.get(0).contains("\"event\":\"request\""));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calling onPageFinished directly plays the page finishing, after which the listener must
        // have logged onAdReceived.
        client.onPageFinished(web, "about:blank");
        assertTrue(logged("onAdReceived"));

        // Clears activities queued during setup, so getNextStartedActivity returns the one this
        // click starts.
        shadowOf(main).clearNextStartedActivities();
        String url = AdServer.HOST + "/landing?ola_id=privuscallerid";
        // A link on the ad host is handled by the client (true) rather than loaded in the banner:
        // it starts AdActivity with the link as the "url" extra and posts the form-encoded click
        // checked below.
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
        TestSupport.waitFor(() -> server.clicks.size() == 1);
        assertEquals("ola_id=privuscallerid&placement=global&siteid=privus-banner", server.clicks.get(0));

        // The ad's script dialogs are answered at once, so its script does not wait for ever.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Boolean> answers = new ArrayList<Boolean>();
        // An alert is confirmed at once, so the JsResult callback records true.
        assertTrue(chrome.onJsAlert(web, url, "Hello", new JsResult(result -> answers.add(result.getResult()))));
        assertEquals(Arrays.asList(true), answers);
        JsResult confirm = new JsResult(result -> { });
        assertTrue(chrome.onJsConfirm(web, url, "Leave?", confirm));
        JsPromptResult prompt = new JsPromptResult(result -> { });
        assertTrue(chrome.onJsPrompt(web, url, "Name?", "", prompt));
        // Confirm and prompt dialogs are cancelled, not confirmed.
        assertTrue(shadowOf(confirm).wasCancelled() && shadowOf((JsResult) prompt).wasCancelled());
    }

    @Test
    public void adArrivingAfterTheBannerIsDestroyedIsDropped() throws Exception {
        TestSupport.freshApp();
        server = new AdServer();
        server.start(443);
        Activity main = Robolectric.buildActivity(PrivusMobile.class).setup().get();
        AdView banner = (AdView) main.findViewById(R.id.adview);
        TestSupport.waitFor(() -> shadowOf((WebView) banner.getChildAt(0)).getLastLoadData() != null);
        // Asks for a second ad while the first one is already shown.
        banner.requestAd(true);
        WebView web = (WebView) banner.getChildAt(0);

        // The next ad's reply is handed to the main thread; the banner goes before that runs.
        for (int i = 0; i < 500 && server.adRequests.size() < 2; i++)
            Thread.sleep(20);
        Thread.sleep(500);
        // destroy runs before idleMainLooper lets the posted reply run, so the WebView must end up
        // with no load data.
        banner.destroy();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(web).getLastLoadData());
    }

    @Test
    public void adServerDownReachesListener() throws Exception {
        TestSupport.freshApp();
        // No AdServer is started here, so the ad request fails and the listener must log
        // onAdRequestFailed.
        Robolectric.buildActivity(PrivusMobile.class).setup();

        TestSupport.waitFor(() -> logged("onAdRequestFailed"));
    }

    /** The app's listener logs each callback under this tag. */
    private static boolean logged(String callback) {
        // Compares the whole message, so a longer log line that merely contains the name does not
        // count.
        return ShadowLog.getLogsForTag("SimpleBannerDemo").stream().anyMatch(l -> l.msg.equals(callback));
    }
}
