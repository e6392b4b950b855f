/*
 * Checks that PromptForLookupDialog.ShowDialog connects its two listener arguments to the dialog's
 * positive and negative buttons. One dialog is shown for each button. Each click adds a label to a
 * shared list, and the order of the labels shows which listener each button ran.
 */
package com.syderex.privusmobileads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** PromptForLookupDialog.ShowDialog. */
@RunWith(RobolectricTestRunner.class)
public class PromptForLookupDialogTest {

    @Test
    public void yesAndNoCallTheGivenListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<String>();
        // Positive comes first and negative second, so the expected list is yes, then no.
        for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
            PromptForLookupDialog.ShowDialog(activity, (d, w) -> calls.add("yes"), (d, w) -> calls.add("no"), null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("yes", "no"), calls);
    }
}
