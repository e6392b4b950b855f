/*
 * Checks what launching PrivusMobile does. On a fresh app it builds the main screen and starts
 * PrivusMonitorActivity. It starts nothing when both monitor services report running. The user
 * identifier it stores stays the same across later launches.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.cysario.adlib.AdView;

/** The launcher opens the main screen and, on a first run, the first-run router. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunOpensMainScreenAndStartsRouter() throws Exception {
        TestSupport.freshApp();
        Activity main = Robolectric.buildActivity(PrivusMobile.class).setup().get();

        assertNotNull(main.findViewById(R.id.EditText_PhoneNumber));
        assertNotNull(main.findViewById(R.id.Button_Lookup));
        // The cast to AdView makes the test fail if the view at that id has another type.
        assertNotNull((AdView) main.findViewById(R.id.adview));
        assertEquals(PrivusMonitorActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void runningMonitorIsNotStartedAgain() throws Exception {
        TestSupport.freshApp();
        // With both flags set, the launcher finds the monitors running and starts no activity.
        PhoneMonitorService.isRunning = true;
        SMSMonitorService.isRunning = true;
        Activity main = Robolectric.buildActivity(PrivusMobile.class).setup().get();

        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theUserIdentifierIsMadeOnceAndKept() throws Exception {
        Context app = TestSupport.freshApp();
        Robolectric.buildActivity(PrivusMobile.class).setup();
        String id = new PrivusPreferences(app).getAttUdid();
        assertEquals(30, id.length());
        // Launching PrivusMobile again and opening registration must leave the identifier stored
        // on the first launch unchanged.
        Robolectric.buildActivity(PrivusMobile.class).setup();
        Robolectric.buildActivity(RegisterActivity.class).setup();
        assertEquals(id, new PrivusPreferences(app).getAttUdid());
    }
}
