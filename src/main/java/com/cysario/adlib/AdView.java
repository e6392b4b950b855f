/*
 * A banner view that asks for its ad on the first resume(). It looks up its placement through
 * PlacementManager, builds a proxy for the placement's network ("psm" or "video"), fills the frame
 * with the proxy's view and passes the listener's target parameters into the proxy's request.
 * Later resume() and pause() calls go to the current proxy, and destroy() drops it. Every proxy
 * built here is also kept, weakly, in one static list shared by all AdViews, which is how
 * startActivity() and stopActivity() reach the live proxies. setPlacementId() and setListener()
 * must be called before the first resume(), because that call makes the request.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A banner ad. It shows the view of a proxy for the ad network named by its placement.
 */
public class AdView extends FrameLayout {

	public interface AdViewListener {
		void onAdRequested(AdView adview);
		void onAdReceived(AdView adview);
		void onAdRequestFailed(AdView adview, int errorCode, String errorMessage);
		/** Lets the app add target parameters to the request. */
		void onSetTargetParams(AdView adView, HashMap<String, String> targetParams);
		boolean onAdClicked(AdView adview, String url);
	}

	private static final String TAG = "AdView";
	/** The proxies of all AdViews not yet destroyed. */
	private static final List<WeakReference<BaseAdProxy>> sProxies = new ArrayList<WeakReference<BaseAdProxy>>();

	/**
	 * Read only by requestAd(true); if it was never set, the request fails with "no placement
	 * null".
	 */
	private String mPlacementId;
	/**
	 * The placement the last successful lookup found; requestAd(false) takes its rollover id.
	 */
	private AdPlacement mPlacement;
	private BaseAdProxy mProxy;
	private AdViewListener mListener;
	/**
	 * Set once, so only the first resume() requests an ad; after that, resume() just resumes the
	 * proxy.
	 */
	private boolean mRequested;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Keeps the product name, which the ad server knows the app by. */
	public static void setProductInfo(Context context, String productName) {
		Preferences.setSimplePref(context, "ads-product-name", productName);
	}

	/**
	 * liveProxies() returns a copy, so each proxy is called outside the lock on the shared list.
	 */
	public static void startActivity(Activity activity) {
		for (BaseAdProxy proxy : liveProxies()) {
			proxy.startActivity(activity);
		}
	}

	public static void stopActivity(Activity activity) {
		for (BaseAdProxy proxy : liveProxies()) {
			proxy.stopActivity(activity);
		}
	}

	public void setPlacementId(String placementId) {
		mPlacementId = placementId;
	}

	public void setListener(AdViewListener listener) {
		mListener = listener;
	}

	/** The first call requests an ad; later ones resume the proxy. */
	public void resume() {
		if (!mRequested) {
			mRequested = true;
			requestAd(true);
		} else if (mProxy != null) {
			mProxy.resume();
		}
	}

	public void pause() {
		if (mProxy != null) {
			mProxy.pause();
		}
	}

	public void destroy() {
		dropProxy();
	}

	/**
	 * Requests an ad for the placement (primary) or for its rollover placement (!primary).
	 */
	public void requestAd(boolean primary) {
		// For example, with primary false and a rollover setting of "b", id is "b". With no
		// rollover, or before any placement has been found, id is null and the request fails.
		String id = primary ? mPlacementId : (mPlacement != null ? mPlacement.getRolloverId() : null);
		AdPlacement placement = (id != null) ? PlacementManager.getInstance().getPlacement(getContext(), id) : null;
		if (placement == null) {
			Diagnostics.w(TAG, "no placement " + id);
			requestFailed(-1, "no placement " + id);
			return;
		}
		mPlacement = placement;
		// The old proxy goes first, so its list entry and its view are gone before the new proxy
		// is added.
		dropProxy();
		if ("psm".equals(placement.getNetwork())) {
			mProxy = new ProxyPsmAdServer(getContext(), placement, this);
		} else if ("video".equals(placement.getNetwork())) {
			mProxy = new ProxyVunglePub(getContext(), placement, this);
		} else {
			requestFailed(-1, "unknown network " + placement.getNetwork());
			return;
		}
		// The lock is needed because the list is static and shared by every AdView.
		synchronized (sProxies) {
			sProxies.add(new WeakReference<BaseAdProxy>(mProxy));
		}
		View view = mProxy.getProxiedView();
		if (view != null) {
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		// The listener fills this map before onAdRequested() is called. The map is then copied
		// into a HashMap<String, Object>, which is the type the proxy takes.
		HashMap<String, String> target = new HashMap<String, String>();
		if (mListener != null) {
			mListener.onSetTargetParams(this, target);
			mListener.onAdRequested(this);
		}
		mProxy.requestAd(new HashMap<String, Object>(target));
	}

	/** Shows the loaded ad; notify tells the listener it was received. */
	public void resumeAdView(boolean notify) {
		setVisibility(VISIBLE);
		// The proxy's view may have no parent view yet, so both it and this frame are made
		// visible.
		if (mProxy != null && mProxy.getProxiedView() != null) {
			mProxy.getProxiedView().setVisibility(VISIBLE);
			mProxy.invalidate();
		}
		if (notify && mListener != null) {
			mListener.onAdReceived(this);
		}
	}

	public void requestFailed(int errorCode, String errorMessage) {
		if (mListener != null) {
			mListener.onAdRequestFailed(this, errorCode, errorMessage);
		}
	}

	/**
	 * List entries are matched by identity, so only this view's proxy is removed. The proxy's
	 * destroy() takes its view out of its parent; removeAllViews() then clears anything left in
	 * the frame.
	 */
	private void dropProxy() {
		if (mProxy == null) {
			return;
		}
		synchronized (sProxies) {
			Iterator<WeakReference<BaseAdProxy>> it = sProxies.iterator();
			while (it.hasNext()) {
				if (it.next().get() == mProxy) {
					it.remove();
				}
			}
		}
		mProxy.destroy();
		mProxy = null;
		removeAllViews();
	}

	/**
	 * References whose proxies have been collected are pruned here, since only dropProxy() removes
	 * entries otherwise.
	 */
	private static List<BaseAdProxy> liveProxies() {
		List<BaseAdProxy> live = new ArrayList<BaseAdProxy>();
		synchronized (sProxies) {
			Iterator<WeakReference<BaseAdProxy>> it = sProxies.iterator();
			while (it.hasNext()) {
				BaseAdProxy proxy = it.next().get();
				if (proxy == null) {
					it.remove();
				} else {
					live.add(proxy);
				}
			}
		}
		return live;
	}
}
