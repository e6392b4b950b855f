package com.cysario.adlib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the proxies that put one ad network behind an AdView (banner) or an Activity
 * (interstitial).
 */
public abstract class BaseAdProxy {

	protected AdPlacement mAdPlacement;
	protected AdView mAdViewParent;
	protected SoftReference<Activity> activityRef;
	protected boolean mInterstitialRequested;

	private final Context mContext;

	/** A banner shown in the given AdView. */
	public BaseAdProxy(Context context, AdPlacement placement, AdView parent) {
		mContext = context;
		mAdPlacement = placement;
		mAdViewParent = parent;
	}

	/** An interstitial shown over the given Activity. */
	public BaseAdProxy(Activity activity, AdPlacement placement) {
		mContext = activity.getApplicationContext();
		mAdPlacement = placement;
		activityRef = new SoftReference<Activity>(activity);
	}

	protected abstract String TAG();

	public Context getContext() {
		return mContext;
	}

	public abstract View getProxiedView();

	public abstract void startActivity(Activity activity);

	public abstract void stopActivity(Activity activity);

	public abstract void invalidate();

	public abstract void requestAd(HashMap<String, Object> targetParams);

	public abstract void requestInterstitial(Activity activity, HashMap<String, Object> targetParams);

	public abstract boolean isInterstitialReady();

	public abstract void displayInterstitial(Activity activity);

	public void resume() {
		View view = getProxiedView();
		if (view instanceof WebView) {
			((WebView) view).onResume();
		}
	}

	public void pause() {
		View view = getProxiedView();
		if (view instanceof WebView) {
			AdActivity.onPauseWebview((WebView) view);
		}
	}

	/** Takes the proxy's view out of the AdView and lets go of the activity. */
	public void destroy() {
		View view = getProxiedView();
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		activityRef = null;
		mInterstitialRequested = false;
	}

	protected void logTargetParams(HashMap<String, Object> targetParams) {
		if (targetParams != null && Diagnostics.getInstance().isEnabled(4)) {
			for (Map.Entry<String, Object> e : targetParams.entrySet()) {
				Diagnostics.d(TAG(), "target " + e.getKey() + "=" + e.getValue());
			}
		}
	}

	/** Logs the permissions the ad networks need and the app lacks. */
	protected void logPermissionCheck(Context context) {
		String[] needed = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE };
		for (String permission : needed) {
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				Diagnostics.w(TAG(), "missing permission " + permission);
			}
		}
	}
}
