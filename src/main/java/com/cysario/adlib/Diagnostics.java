package com.cysario.adlib;

import android.util.Log;

/**
 * The ad library's logging over android.util.Log. Levels run 1 (errors) to 4 (debug detail);
 * a level is enabled when Log lets the tag "adlib" through at the matching priority
 * (adb shell setprop log.tag.adlib DEBUG turns on level 4).
 */
public class Diagnostics {

	private static final String TAG = "adlib";
	private static final int[] PRIORITY = { Log.ERROR, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG };
	private static Diagnostics instance;

	public static synchronized Diagnostics getInstance() {
		if (instance == null) {
			instance = new Diagnostics();
		}
		return instance;
	}

	public boolean isEnabled(int level) {
		int priority = PRIORITY[Math.max(0, Math.min(level, PRIORITY.length - 1))];
		return Log.isLoggable(TAG, priority);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}
}
