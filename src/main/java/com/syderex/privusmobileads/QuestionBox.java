/*
 * Shows a yes/no question in an AlertDialog on the activity's UI thread and reports the answer
 * back to that activity. The answer is delivered through OnQuestionBoxDismissed only when the
 * activity implements it, and cancelling the dialog is reported as No.
 */
package com.syderex.privusmobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class QuestionBox {
    public static void show(String question, Activity activity) {
        // The app name resource serves as the title when none is given.
        show(question, activity, activity.getString(R.string.app_name));
    }
    public static void show(final String message, final Activity activity, final String title) {
        // Posting to the UI thread lets callers on background threads use show, since the dialog
        // must be built on that thread.
        activity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                showMessageString(activity, message, activity, title);
            }
        });
    }
    private static void showMessageString(final Activity activity, final String message, Context cxt, final String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        builder.setTitle(title)
               .setMessage(message)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       onYes(activity);
                   }
               })
               .setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       onNo(activity);
                   }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                   
                   @Override
                   public void onCancel(DialogInterface dialog) {
                       // Cancelling by back press or an outside touch counts as No, so the
                       // activity gets onNo.
                       onNo(activity);
                   }
               })
               .show();
    }
    private static void onYes(Activity activity) {
        // Activities that do not implement the interface get no callback, and the dialog still
        // closes.
        if (activity instanceof OnQuestionBoxDismissed) {
            ((OnQuestionBoxDismissed) activity).onYes();
        }
    }
    private static void onNo(Activity activity) {
        if (activity instanceof OnQuestionBoxDismissed) {
            ((OnQuestionBoxDismissed) activity).onNo();
        }
    }
    interface OnQuestionBoxDismissed {
        void onYes();
        void onNo();
    }
}
