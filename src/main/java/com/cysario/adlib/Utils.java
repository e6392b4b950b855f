/*
 * Small device lookups: the Android ID and the system display size.
 */
package com.cysario.adlib;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

public class Utils {

	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing ID becomes "", so callers never get null.
		return (id != null) ? id : "";
	}

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}
}
