/*
 * Opens OptionsActivity the way the main screen's Options menu item does. It checks that the check
 * boxes and the text id delay spinner show the preferences, that Done writes them back, and that
 * the saved values appear on reopening. open() clears the started-activity queue, clicks the menu
 * item and builds the screen from the intent that click queued. A second test checks that ticking
 * a box for an unpurchased feature asks about buying instead.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Options from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    private Application app;
    private ShadowApplication host;
    private PrivusPreferences prefs;
    private PrivusMobile main;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestSupport.freshApp();
        host = shadowOf(app);
        prefs = TestSupport.registered(app);
        main = Robolectric.buildActivity(PrivusMobile.class).setup().get();
    }

    @Test
    public void optionsShowThePreferencesSaveOnDoneAndShowTheSavedOnReopen() throws Exception {
        // These preferences are changed before opening, so the screen's initial state can be told
        // apart from the defaults.
        prefs.setEnableTextId(false);
        prefs.setTextIdDelay(app.getString(R.string.text_id_delay_030));
        OptionsActivity options = open();
        assertTrue(box(options, R.id.CheckBox_EnableCallerId).isChecked());
        assertFalse(box(options, R.id.CheckBox_EnableTextId).isChecked());
        assertEquals(app.getString(R.string.text_id_delay_030), delay(options).getSelectedItem());

        box(options, R.id.CheckBox_EnableCallerId).setChecked(false);
        box(options, R.id.CheckBox_VoiceCalls).setChecked(false);
        // Spinner position 1 is the five-minute delay: after Done the preference holds
        // text_id_delay_005 and the text cache's maximum age becomes 5 minutes.
        delay(options).setSelection(1);
        options.findViewById(R.id.Button_Done).performClick();
        assertFalse(prefs.getEnableCallerId() || prefs.getVoiceCuePhoneCalls());
        // Only the boxes that were unticked change, so voice cues for text messages stay on.
        assertTrue(prefs.getVoiceCueTextMessages());
        assertEquals(app.getString(R.string.text_id_delay_005), prefs.getTextIdDelay());
        assertEquals(5, PrivusMobile.textCache.maxCacheAgeMinutes);
        assertTrue(options.isFinishing());
        // Creating the phone monitor service after saving lets the caller-id helper confirm that
        // calls are now ignored, since caller id was turned off.
        Robolectric.buildService(PhoneMonitorService.class).create();
        CallerIdCallTest.assertCallIgnored(app);

        options = open();
        assertFalse(box(options, R.id.CheckBox_EnableCallerId).isChecked());
        assertFalse(box(options, R.id.CheckBox_EnableTextId).isChecked());
        assertFalse(box(options, R.id.CheckBox_VoiceCalls).isChecked());
        assertTrue(box(options, R.id.CheckBox_TextMessages).isChecked());
        assertEquals(app.getString(R.string.text_id_delay_005), delay(options).getSelectedItem());
    }

    @Test
    public void aBoxForADisabledFeatureAsksAboutBuying() {
        prefs.setOptionTextMessage(false);
        OptionsActivity options = open();
        CheckBox textId = box(options, R.id.CheckBox_EnableTextId);
        // performClick is used instead of setChecked so the click handler runs, and the box stays
        // unticked while the buying question is open.
        textId.performClick();
        assertFalse(textId.isChecked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_feature_disabled), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Yes opens the buy page on the local server address, enables the feature and leaves the
        // box ticked.
        assertTrue(host.getNextStartedActivity().getDataString().startsWith("http://localhost:8765/buy?"));
        assertTrue(prefs.getOptionTextMessage() && textId.isChecked());
    }

    /** Menu Options on the main screen, then the screen it starts. */
    private OptionsActivity open() {
        // The queue is cleared first, so the intent read next is the one from the menu click, not
        // one left from building the main screen.
        host.clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.options);
        Intent intent = host.getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
    }

    private static CheckBox box(OptionsActivity options, int id) {
        return (CheckBox) options.findViewById(id);
    }

    private static Spinner delay(OptionsActivity options) {
        return (Spinner) options.findViewById(R.id.Spinner_TextIdDelay);
    }
}
