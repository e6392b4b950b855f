/*
 * Shows a yes/no prompt asking whether to look up a number, passing Yes, No and cancel to
 * listeners supplied by the caller.
 */
package com.syderex.privusmobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PromptForLookupDialog
{
    /**
     * The private constructor leaves the static ShowDialog as the only way to use this class.
     */
    private PromptForLookupDialog() { }

    public static void ShowDialog(Context c,
                                  DialogInterface.OnClickListener onYesClick,
                                  DialogInterface.OnClickListener onNoClick,
                                  DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle("Privus Mobile")
               .setMessage("Lookup this number?")
               .setPositiveButton(R.string.yes, onYesClick)
               .setNegativeButton(R.string.no, onNoClick)
               .setOnCancelListener(onCancel)
               .show();
    }

}
