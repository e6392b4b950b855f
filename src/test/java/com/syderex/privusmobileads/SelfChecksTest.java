package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the modules' own self-checks, as PrivusMobile's test() runs them. */
@RunWith(RobolectricTestRunner.class)
public class SelfChecksTest {

    @Test
    public void moduleSelfChecksPass() throws Exception {
        Context app = TestSupport.freshApp();
        PrivusPreferences prefs = TestSupport.registered(app);
        assertTrue(StringUtils.test());
        assertTrue(PhoneNumberProcessor.test(app));
        assertEquals("1", prefs.getCountryCode());
        // Saves its test contact into the contacts provider, then finds it under eight spellings.
        assertTrue(ContactUtils.test(app));
        // The device's clock is the host's (the caches compare it with their files' times);
        // Robolectric's stands still, so it is set a little ahead before each check.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 5000);
        assertEquals("", PrivusMobile.audioCache.performUnitTests());
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 5000);
        assertEquals("", PrivusMobile.textCache.performUnitTests());
    }
}
