package com.cysario.adlib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad library's own settings: simple string preferences in the shared preferences file "adlib".
 */
public class Preferences {

	private static final String FILE = "adlib";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static String getSimplePref(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void setSimplePref(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	/** The id the ad server gave this consumer, "" until it gives one. */
	public static String getMobileConsumerId(Context context) {
		return getSimplePref(context, "mss_id", "");
	}
}
