package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One ad placement: its settings from the placements file and its state (time of the last ad,
 * paused until), which is kept in the ad library's preferences so it lasts across runs.
 */
public class AdPlacement {

	private final String mId;
	private final String mNetwork;
	private final String mSiteid;
	private final String mPubid;
	private final String mRolloverId;
	private final String mReset;
	private final long mPauseDuration;		// milliseconds
	private final String mNoJoy;

	private long mLastAdTime;
	private long mPausedUntil;

	AdPlacement(String id, Properties settings) {
		mId = id;
		mNetwork = settings.getProperty(id + ".network", "psm");
		mSiteid = settings.getProperty(id + ".siteid", "");
		mPubid = settings.getProperty(id + ".pubid", "");
		mRolloverId = settings.getProperty(id + ".rollover");
		mReset = settings.getProperty(id + ".reset");
		mPauseDuration = Long.parseLong(settings.getProperty(id + ".pause", "0")) * 1000;
		mNoJoy = settings.getProperty(id + ".nojoy");
	}

	public String getID() { return mId; }
	public String getNetwork() { return mNetwork; }
	public String getSiteid() { return mSiteid; }
	public String getPubid() { return mPubid; }
	public String getRolloverId() { return mRolloverId; }
	public String getReset() { return mReset; }
	public long getPauseDuration() { return mPauseDuration; }

	public boolean ispaused() {
		return System.currentTimeMillis() < mPausedUntil;
	}

	/** Like ispaused(), after reading back the state saved by an earlier run. */
	public boolean ispaused_until(Activity activity) {
		load(activity);
		return ispaused();
	}

	public void setTimestamp(long time) {
		mLastAdTime = time;
	}

	/** Ends any pause; the placement starts afresh from the given time. */
	public void reset(Context context, long time) {
		mLastAdTime = time;
		mPausedUntil = 0;
		save(context);
	}

	/** No ad from this placement until the given time. */
	void pauseUntil(Context context, long until) {
		mPausedUntil = until;
		save(context);
	}

	public boolean areStringsDefined() {
		return mNoJoy != null && mNoJoy.length() > 0;
	}

	/** Tells the user the video was closed too early, and offers the placement again. */
	public void showNoJoyToast(Context context) {
		Toast.makeText(context, mNoJoy, Toast.LENGTH_LONG).show();
		if (mReset != null) {
			PlacementManager.getInstance().resetInterstitials(context, mReset);
		} else {
			reset(context, System.currentTimeMillis());
		}
	}

	public void sendBroadcast(Context context, String action, HashMap<String, Object> params) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra("placement", mId);
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				Object v = e.getValue();
				if (v instanceof Serializable) {
					intent.putExtra(e.getKey(), (Serializable) v);
				} else {
					intent.putExtra(e.getKey(), String.valueOf(v));
				}
			}
		}
		context.sendBroadcast(intent);
	}

	public void onInterstitialClosed(Context context, HashMap<String, Object> params) {
		sendBroadcast(context, "com.cysario.adlib.interstitial.closed", params);
	}

	void load(Context context) {
		mLastAdTime = Long.parseLong(Preferences.getSimplePref(context, "placement-" + mId + "-last-ad", "0"));
		mPausedUntil = Long.parseLong(Preferences.getSimplePref(context, "placement-" + mId + "-paused-until", "0"));
	}

	private void save(Context context) {
		Preferences.setSimplePref(context, "placement-" + mId + "-last-ad", Long.toString(mLastAdTime));
		Preferences.setSimplePref(context, "placement-" + mId + "-paused-until", Long.toString(mPausedUntil));
	}
}
