/*
 * Stand-in for the video ad SDK that com.cysario.adlib.ProxyVunglePub calls. There is no player
 * and no network: after init() a video is available; displayAdvert() "plays" a video of
 * VIDEO_LENGTH seconds on the main looper's clock and reports it through the EventListener:
 * onVungleAdStart() at once, then onVungleView(watched, length) and onVungleAdEnd() when it
 * ends - at its full length, or early when the app pauses (onPause) while it plays.
 */
package com.vungle.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class VunglePub {

	public interface EventListener {
		void onVungleAdStart();
		void onVungleAdEnd();
		/** Seconds of the video watched, and its length in seconds. */
		void onVungleView(double watched, double length);
	}

	public static final double VIDEO_LENGTH = 15.0;

	private static String appId;
	private static Handler handler;
	private static EventListener listener;
	private static boolean backButtonEnabled = true;
	private static long startedAt;
	private static Runnable ending;

	public static void init(Context context, String id) {
		appId = id;
		handler = new Handler(Looper.getMainLooper());
	}

	public static void onResume() {
	}

	/** The app left the screen: a video playing stops where it is. */
	public static void onPause() {
		if (ending != null) {
			handler.removeCallbacks(ending);
			end((SystemClock.uptimeMillis() - startedAt) / 1000.0);
		}
	}

	/** True after init(), while no video plays. */
	public static boolean isVideoAvailable() {
		return appId != null && ending == null;
	}

	public static void setEventListener(EventListener eventListener) {
		listener = eventListener;
	}

	/** Kept for the player; this stand-in has no back button to disable. */
	public static void setBackButtonEnabled(boolean enabled) {
		backButtonEnabled = enabled;
	}

	public static void displayAdvert() {
		if (!isVideoAvailable()) {
			return;
		}
		startedAt = SystemClock.uptimeMillis();
		ending = new Runnable() {
			public void run() {
				end(VIDEO_LENGTH);
			}
		};
		if (listener != null) {
			listener.onVungleAdStart();
		}
		handler.postDelayed(ending, (long) (VIDEO_LENGTH * 1000));
	}

	private static void end(double watched) {
		ending = null;
		if (listener != null) {
			listener.onVungleView(Math.min(watched, VIDEO_LENGTH), VIDEO_LENGTH);
			listener.onVungleAdEnd();
		}
	}
}
