/*
 * Static helpers that show alert dialogs and report the user's choice back to the activity when it
 * implements one of the two nested callback interfaces. Plain messages get an OK button. Messages
 * containing an http or https URL also get an Open button, which launches a browser on the link
 * pulled from the text. The yes/no variant hands the caller's integer id back, so one activity can
 * tell its prompts apart. The extracted link lives in a static field shared by every dialog.
 */
package com.syderex.privusmobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class MessageBox {

	interface OnMessageBoxDismissed {
		void onMessageBoxDismissed();
	}

	interface OnMessageBoxYesNo {
		void onMessageBoxYes(int nId);
		void onMessageBoxNo(int nId);
	}
	
	/**
	 * Holds the link of the most recently built URL dialog. The Open button reads it at click
	 * time, so a later URL dialog replaces the link an earlier one opens.
	 */
	static String strLink = "";

	public static void show(String message, Activity activity) {
		show(message,activity,activity.getString(R.string.app_name));
	}

	/**
	 * Builds the dialog inside runOnUiThread, so it can be called from any thread. Only this path
	 * chooses between the plain and URL variants.
	 */
	public static void show(final String message, final Activity activity, final String title) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				// see if the message has a url in it
				if (message.contains("http://") || message.contains("https://"))
				{
					MessageBox.showMessageStringUrl(activity,message,activity,title);
					
				} else
					MessageBox.showMessageString(activity,message,activity,title);
			}
		});
	}


	/**
	 * Unlike show, this builds and shows the dialog on the calling thread without switching to the
	 * UI thread.
	 */
	public static void showYesNo(String message, final Activity activity, final int id) {
		showMessageYesNo(activity,message,activity,activity.getString(R.string.app_name),id);
	}

	private static void showMessageString(final Activity activity, String message, Context cxt, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onOk(activity);
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissing with back counts as OK, so the listener hears of every way this
				// dialog closes.
				onOk(activity);	
			}
		})
		.show();
	}


	
	private static void showMessageStringUrl(final Activity activity, String message, Context cxt, String title) {
		
		// extract the quoted link, if there is one, and strip the markup
		strLink = "";
		int iStart =  message.indexOf("\"http");
		int iEnd = message.indexOf("\"",iStart+1);
		if (iStart == -1)
		{
			iStart =  message.indexOf("'http");
			iEnd = message.indexOf("'",iStart+1);
		}

		if (iStart != -1 && iEnd != -1)
		{
			strLink = message.substring(iStart + 1, iEnd);
			// Tags are stripped only when a link was found. The lazy pattern removes each shortest
			// <...> span.
			message = message.replaceAll("\\<.*?>","");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		// This dialog sets no cancel listener, so dismissing it with back does not notify the
		// activity.
		builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onOk(activity);
			}
		})
        .setNegativeButton(R.string.open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				// the message's own link; a message whose link is not quoted opens the partner site
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLink.length() > 0 ? strLink : "http://partner.example"));
                activity.startActivity(browserIntent);
				onOk(activity);
            }
        })

		.show();
	}
	
	private static void showMessageYesNo(final Activity activity, String message, final Context cxt, String title, final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onYes(activity,id);
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onNo(activity,id);
			}
		})
		.show();
	}


	
	/**
	 * Callbacks are delivered only when the activity implements the matching interface; otherwise
	 * the choice is dropped.
	 */
	private static void onOk(final Activity activity) {
		if (activity instanceof OnMessageBoxDismissed) {
			OnMessageBoxDismissed listener = (OnMessageBoxDismissed) activity;
			listener.onMessageBoxDismissed();
		}
	}

	private static void onYes(final Activity activity, int id) {
		if (activity instanceof OnMessageBoxYesNo) {
			OnMessageBoxYesNo listener = (OnMessageBoxYesNo) activity;
			listener.onMessageBoxYes(id);
		}
	}

	private static void onNo(final Activity activity, int id) {
		if (activity instanceof OnMessageBoxYesNo) {
			OnMessageBoxYesNo listener = (OnMessageBoxYesNo) activity;
			listener.onMessageBoxNo(id);
		}
	}

}
