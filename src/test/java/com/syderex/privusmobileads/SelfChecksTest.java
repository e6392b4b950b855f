package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ContactsProvider;

/** The modules' own self-checks, as PrivusMobile's test() runs them. */
@RunWith(RobolectricTestRunner.class)
public class SelfChecksTest {

    /** The contacts provider stand-in, keeping each cursor it hands out. */
    public static class CursorKeepingProvider extends ContactsProvider {
        static final List<Cursor> cursors = new CopyOnWriteArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void moduleSelfChecksPass() throws Exception {
        Context app = TestSupport.freshApp();
        Robolectric.setupContentProvider(CursorKeepingProvider.class, "com.android.contacts");
        PrivusPreferences prefs = TestSupport.registered(app);
        assertTrue(StringUtils.test());
        assertTrue(PhoneNumberProcessor.test(app));
        assertEquals("1", prefs.getCountryCode());
        // Saves its test contact into the contacts provider, then finds it under eight spellings.
        assertTrue(ContactUtils.test(app));
        assertFalse(CursorKeepingProvider.cursors.isEmpty());
        assertTrue(CursorKeepingProvider.cursors.stream().allMatch(Cursor::isClosed));
        // The device's clock is the host's (the caches compare it with their files' times);
        // Robolectric's stands still, so it is set a little ahead before each check.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 5000);
        assertEquals("", PrivusMobile.audioCache.performUnitTests());
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 5000);
        assertEquals("", PrivusMobile.textCache.performUnitTests());
    }

    @Test
    public void aFullCacheMakesRoomByDroppingItsOldestEntryWrittenThisSecond() throws Exception {
        PrivusCache cache = new PrivusCache(TestSupport.freshApp(), "EvictionCheck", 0, 2, 60);
        cache.clearCache();
        for (String key : new String[] { "first", "second", "third" })
            cache.save(key, new byte[] { 1 }, 1);
        assertFalse(cache.found("first"));
        assertTrue(cache.found("second") && cache.found("third"));
        cache.clearCache();
    }
}
