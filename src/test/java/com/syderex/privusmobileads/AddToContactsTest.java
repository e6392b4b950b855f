/*
 * Tests AddToContactsActivity against Robolectric's contacts provider. screenFor stores a number
 * and name as the last caller in PrivusPreferences and then builds the screen, which reads them
 * during setup. savedType reads back the phone type of the contact saved for a number. The tests
 * check that each save button stores the caller with its type and clears the last caller, that
 * cancel saves nothing, and that with never-save set only the cancel button shows, labelled done.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AddToContactsActivity saves the last caller through ContactUtils. */
@RunWith(RobolectricTestRunner.class)
public class AddToContactsTest {

    private Context app;
    private PrivusPreferences prefs;

    /**
     * The preferences must be written before the activity is built, since setup reads the caller
     * from them.
     */
    private Activity screenFor(String number, String name) throws Exception {
        prefs.setLastCallerNumber(number);
        prefs.setLastCallerId(name);
        return Robolectric.buildActivity(AddToContactsActivity.class).setup().get();
    }

    private int savedType(String number) {
        // Filters on the number as formattedPhoneNumber formats it, so the lookup matches the
        // saved contact row.
        Uri filter = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                PhoneNumberProcessor.formattedPhoneNumber(number, app));
        try (Cursor cursor = app.getContentResolver().query(filter, new String[] { PhoneLookup.TYPE }, null, null, null)) {
            // Fails the test if no contact matches the number.
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0);
        }
    }

    @Test
    public void mobileHomeAndWorkSaveTheCaller() throws Exception {
        app = TestSupport.freshApp();
        prefs = TestSupport.registered(app);
        // Each row holds the button to click, the caller's number and name, and the Phone type
        // that button must save.
        Object[][] cases = { { R.id.Button_Mobile, "+15551234567", "Jane Smith", Phone.TYPE_MOBILE },
                { R.id.Button_Home, "+15559876543", "Robert Jones", Phone.TYPE_HOME },
                { R.id.Button_Work, "+14155550100", "Maria Garcia", Phone.TYPE_WORK } };
        // The same app and preferences serve all three rows, so each save must leave the earlier
        // contacts in place.
        for (Object[] c : cases) {
            Activity screen = screenFor((String) c[1], (String) c[2]);
            screen.findViewById((Integer) c[0]).performClick();
            assertTrue(screen.isFinishing());
            // A finished save clears the last caller number to the empty string, not null.
            assertEquals("", prefs.getLastCallerNumber());
            assertEquals(c[2], ContactUtils.getContactNameForNumber(app, (String) c[1], false));
            assertEquals(c[3], savedType((String) c[1]));
        }
        // The save queued PrivusMonitorActivity; follow builds it as the device would.
        assertTrue(CallerIdCallTest.follow() instanceof PrivusMonitorActivity);

        // A saved caller is named from Contacts: no lookup request.
        prefs.setLastCallerNumber("+14155550100");
        prefs.setLookupProductType("V");
        prefs.setOptionAudioAnnounce(false);
        // With the caller saved in Contacts, requestLookup must send no /lookup request to the
        // server.
        PrivusMobile.requestLookup(app, prefs);
        assertTrue(TestSupport.server.requests.stream().noneMatch(r -> r.startsWith("/lookup")));
    }

    @Test
    public void cancelDropsTheCallerUnsaved() throws Exception {
        app = TestSupport.freshApp();
        prefs = TestSupport.registered(app);
        Activity screen = screenFor("+15551234567", "Jane Smith");
        screen.findViewById(R.id.Button_Cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("", prefs.getLastCallerNumber());
        assertEquals("", prefs.getLastCallerId());
        // No matching contact gives the empty string, not null.
        assertEquals("", ContactUtils.getContactNameForNumber(app, "+15551234567", false));
    }

    @Test
    public void neverSaveShowsOnlyDone() throws Exception {
        app = TestSupport.freshApp();
        prefs = TestSupport.registered(app);
        prefs.setNeverSaveToContacts(true);
        Activity screen = screenFor("+15551234567", "Jane Smith");
        // The save buttons are INVISIBLE, not GONE, so they keep their space in the layout.
        for (int id : new int[] { R.id.Button_Mobile, R.id.Button_Home, R.id.Button_Work })
            assertEquals(View.INVISIBLE, screen.findViewById(id).getVisibility());
        Button done = screen.findViewById(R.id.Button_Cancel);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(app.getString(R.string.done), done.getText().toString());
    }
}
