/*
 * A single shared registry that reads the placements asset on first use and keeps the result as a
 * map keyed by placement id. Each getPlacement() call reloads that placement's saved state from
 * the preferences. resetInterstitials() and pauseFromClose() act on every placement whose "reset"
 * setting equals the given group name. All public methods synchronize on the instance, so the
 * asset is parsed only once.
 */
package com.cysario.adlib;

import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The app's ad placements, read once from the asset adlib_placements.properties
 * ("<placement id>.<setting>=value").
 */
public class PlacementManager {

	private static final String TAG = "PlacementManager";
	private static final String SETTINGS = "adlib_placements.properties";
	private static PlacementManager instance;

	private Map<String, AdPlacement> mPlacements;

	public static synchronized PlacementManager getInstance() {
		if (instance == null) {
			instance = new PlacementManager();
		}
		return instance;
	}

	/** The placement with this id, its state read back from the preferences; null if none. */
	public synchronized AdPlacement getPlacement(Context context, String id) {
		AdPlacement placement = placements(context).get(id);
		if (placement != null) {
			placement.load(context);
		}
		return placement;
	}

	public synchronized void resetInterstitials(Context context, String reset) {
		long now = System.currentTimeMillis();
		for (AdPlacement placement : placements(context).values()) {
			// reset must not be null here, because equals() is called on it.
			if (reset.equals(placement.getReset())) {
				placement.reset(context, now);
			}
		}
	}

	/** Pauses every placement of the group for the duration (milliseconds) from now. */
	public synchronized void pauseFromClose(Context context, String reset, long duration) {
		// For example, a duration of 30000 with now at T pauses the matching placements until
		// T+30000; a null group matches no placement.
		long until = System.currentTimeMillis() + duration;
		for (AdPlacement placement : placements(context).values()) {
			if (reset != null && reset.equals(placement.getReset())) {
				placement.pauseUntil(context, until);
			}
		}
	}

	private Map<String, AdPlacement> placements(Context context) {
		if (mPlacements == null) {
			mPlacements = new HashMap<String, AdPlacement>();
			Properties settings = new Properties();
			try {
				InputStream is = context.getAssets().open(SETTINGS);
				settings.load(is);
				is.close();
			} catch (Exception e) {
				// If the asset cannot be read, settings stay empty, so the map stays empty for the
				// rest of the process, because mPlacements is already set.
				Diagnostics.e(TAG, e);
			}
			for (String key : settings.stringPropertyNames()) {
				if (key.endsWith(".network")) {
					// A placement exists only if it has a ".network" key. For example,
					// "banner1.network=psm" gives the id "banner1".
					String id = key.substring(0, key.length() - ".network".length());
					mPlacements.put(id, new AdPlacement(id, settings));
				}
			}
		}
		return mPlacements;
	}
}
