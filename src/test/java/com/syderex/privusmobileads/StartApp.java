/*
 * Walks through the screens the app opens at launch. It builds the launcher activity, prints that
 * activity's visible views and any dialog still showing, then builds whichever activity it
 * started, for at most ten screens. An intent with no component is only printed as its action and
 * data. The ad server runs on port 443 for the whole walk and is stopped in finally.
 */
package com.syderex.privusmobileads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.AdServer;

/**
 * The start: the app's host here is Robolectric. Does the host's part only (stand-ins, the
 * device's number and id), starts the launcher activity, follows the activities it starts and
 * prints each screen and dialog. Not a test: the test command skips it; the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.freshApp();
        AdServer ads = new AdServer();
        // 443 is the default HTTPS port of AdServer.HOST.
        ads.start(443);
        try {
            Activity activity = Robolectric.buildActivity(PrivusMobile.class).setup().get();
            // The ten-screen cap ends the walk if activities keep starting one another.
            for (int screens = 0; activity != null && screens < 10; screens++) {
                ShadowLooper.idleMainLooper();
                show(activity);
                // The next started intent comes from the application's shadow; when it is null,
                // the walk ends.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                activity = null;
                if (next != null && next.getComponent() != null) {
                    Class<?> cls = Class.forName(next.getComponent().getClassName());
                    // The intent is handed to the new activity so that it sees the extras its
                    // starter set.
                    activity = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
                } else if (next != null) {
                    System.out.println("Opens: " + next.getAction() + " " + next.getData());
                }
            }
        } finally {
            ads.stop();
        }
    }

    private static void show(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        if (activity.getWindow().getDecorView() != null)
            print(activity.findViewById(android.R.id.content), "  ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may belong to an earlier screen, so it is printed only if it is still
        // showing.
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("== Dialog: " + shadow.getTitle());
            System.out.println(shadow.getMessage());
            for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE })
                if (dialog.getButton(button) != null && dialog.getButton(button).getVisibility() == View.VISIBLE)
                    System.out.println("  [" + dialog.getButton(button).getText() + "]");
        }
    }

    private static void print(View view, String indent) {
        // Invisible or gone views are skipped along with their whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view prints its hint in parentheses instead.
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            // Groups print nothing of their own, except those whose class is in the package tested
            // here, which print their class name.
            if (view.getClass().getName().startsWith("com.cysario"))
                System.out.println(indent + view.getClass().getSimpleName());
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
