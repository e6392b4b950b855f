package com.syderex.privusmobileads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.PrivusServer;

/** The host's part for the app's tests: the device, the server stand-in and a fresh process. */
public final class TestSupport {

    static final String DEVICE_NUMBER = "5552223333";
    static final String DEVICE_ID = "356938035643809";
    static PrivusServer server;

    private TestSupport() { }

    /** A fresh process: statics of the last test cleared, the server stand-in running. */
    public static Context freshApp() throws Exception {
        for (String name : new String[] { "prefs", "audioCache", "textCache" })
            setStatic(PrivusMobile.class, name, null);
        for (String name : new String[] { "strMessageFromServer", "strLookupNumber", "strResponse" })
            setStatic(PrivusMonitorActivity.class, name, "");
        PhoneMonitorService.isRunning = false;
        SMSMonitorService.isRunning = false;
        if (server == null)
            server = new PrivusServer(new File("target/uploads"));
        server.requests.clear();
        Context app = RuntimeEnvironment.getApplication();
        org.robolectric.Robolectric.setupContentProvider(stubs.ContactsProvider.class, "com.android.contacts");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(DEVICE_ID);
        shadowOf(tm).setLine1Number(DEVICE_NUMBER);
        return app;
    }

    /** A device past the licence, registration and initial options, as after a real registration. */
    static PrivusPreferences registered(Context app) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula.accepted", true).commit();
        PrivusPreferences prefs = new PrivusPreferences(app);
        prefs.setIsRegistered(true);
        prefs.setIsUserSetInitialOptions(true);
        prefs.setCustId("+1" + DEVICE_NUMBER);
        prefs.setDeviceId(DEVICE_ID);
        prefs.setCountryCode("1");
        return prefs;
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
