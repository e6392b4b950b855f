package com.cysario.adlib;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports an ad event (request, impression, click) to the ad server, in the background.
 */
public class SendAdUsage extends ServerBase {

	static final String USAGE_URL = "https://ads-qa.example/usage";

	private final String mPost;

	private SendAdUsage(String post) {
		mPost = post;
	}

	/**
	 * @param event  "request", "impression" or "click"
	 * @param params the target parameters of the request, may be null
	 * @param url    the ad's link for a click, else null
	 */
	public static void trackEvent(Context context, AdPlacement placement, String event,
			HashMap<String, Object> params, String url) {
		try {
			JSONObject json = new JSONObject();
			json.put("event", event);
			json.put("placement", placement.getID());
			json.put("siteid", placement.getSiteid());
			json.put("pubid", placement.getPubid());
			json.put("ola_id", Preferences.getSimplePref(context, "ads-product-name", ""));
			json.put("device_id", Utils.getAndroidId(context));
			json.put("time", System.currentTimeMillis());
			if (url != null) {
				json.put("url", url);
			}
			if (params != null) {
				JSONObject target = new JSONObject();
				for (Map.Entry<String, Object> e : params.entrySet()) {
					target.put(e.getKey(), String.valueOf(e.getValue()));
				}
				json.put("target", target);
			}
			new Thread(new SendAdUsage(json.toString())).start();
		} catch (Exception e) {
			Diagnostics.e("SendAdUsage", e);
		}
	}

	@Override
	protected String TAG() { return "SendAdUsage"; }

	@Override
	protected String ConstructURL() {
		return USAGE_URL;
	}

	@Override
	protected String ConstructPOST() {
		return mPost;
	}
}
