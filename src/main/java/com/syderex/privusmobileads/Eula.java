/*
 * Shows the licence text in a dialog that cannot be cancelled until the user accepts or confirms
 * declining. Accepting stores a flag in the default preferences and calls the activity back if it
 * implements OnEulaAgreedTo. Declining opens a confirmation: "yes" closes the task's activities,
 * while "no" shows the licence again. Callers check isAccepted() before calling show().
 */
package com.syderex.privusmobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the licence from the assets until the user accepts it. Acceptance is kept in the
 * default SharedPreferences; the activity hears of it through OnEulaAgreedTo.
 */
public class Eula {

	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	/**
	 * Stays false until accept() has stored the flag.
	 */
	public static boolean isAccepted(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREFERENCE_EULA_ACCEPTED, false);
	}

	public static void show(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title)
		.setCancelable(false)
		.setMessage(readEula(activity))
		.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				accept(activity);
			}
		})
		.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmDecline(activity);
			}
		})
		.show();
	}

	private static void accept(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// commit() writes before returning, so the flag is saved before the activity hears of the
		// acceptance.
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
		if (activity instanceof OnEulaAgreedTo) {
			((OnEulaAgreedTo) activity).onEulaAgreedTo();
		}
	}

	private static void confirmDecline(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.confirm_decline_title)
		.setCancelable(false)
		.setMessage(R.string.confirm_decline)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// finishAffinity() finishes this activity and the ones below it in the task that
				// share its affinity.
				activity.finishAffinity();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Showing the licence again repeats the loop until the user accepts or confirms
				// declining.
				show(activity);
			}
		})
		.show();
	}

	private static String readEula(Activity activity) {
		// The string resource holds the asset's file name, and the distributor version uses a
		// different file.
		int asset = PrivusMobile.isDistributorVersion(activity) ? R.string.distributor_eula_asset_name : R.string.eula_asset_name;
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open(activity.getString(asset)), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// Lines are joined again with '\n'. On an IOException, whatever text was read so
				// far, possibly none, is still shown.
				text.append(line).append('\n');
			}
			in.close();
		} catch (IOException e) {
			PMLog.e("Eula", "readEula() " + e.getMessage());
		}
		return text.toString();
	}
}
