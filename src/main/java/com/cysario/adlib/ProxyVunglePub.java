/*
 * Connects the Vungle video SDK to the placement system, as an interstitial-only proxy with no
 * view and no banner requests. The Activity constructor starts the SDK with the placement's
 * siteid, and pause/resume are passed on to the SDK before the base class. requestInterstitial
 * only stores the activity and sets a flag. displayInterstitial plays a video when one is
 * available and the placement isn't paused, and mAdListener then decides from the watched share
 * whether the placement is paused or reset.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.vungle.sdk.VunglePub;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ProxyVunglePub extends BaseAdProxy {

	private static int instanceId = 0;
	
	private String _tag;
	
	@Override
	protected String TAG() {
		if (_tag == null) {
			_tag = "ProxyVunglePub-" + instanceId;
		}
		return _tag;
	}
	
	
	//
    // Public Interface
    //
	@SuppressWarnings("deprecation")
	public ProxyVunglePub(Context context, AdPlacement placement, AdView parent) {
        super(context, placement, parent);
        // The count rises here with no SDK init; only the Activity constructor calls
        // VunglePub.init.
        instanceId++;
    }
	
	public ProxyVunglePub(Activity activity, AdPlacement placement) {
        super(activity, placement);
        // With a null placement, neither the count nor SDK init happens.
        if (placement != null) {
        	instanceId++;
        	
        	try {
        		VunglePub.init(activity, mAdPlacement.getSiteid());
        	} catch (Exception e) {
        		Diagnostics.e(TAG(), e);
        	}
        }
    }
	
	// Pass through methods
	@Override
    public View getProxiedView() {
    	return null;
    }
    
    @Override
    public void startActivity(Activity activity) {
    }
    
	@Override
    public void stopActivity(Activity activity) {
    }

    @Override
    public void invalidate() {
    }
    
    @Override
    public void resume() {
    	VunglePub.onResume();
		super.resume();
    }
    
    @Override
    public void pause() {
    	VunglePub.onPause();
    	super.pause();
    }

    @Override
    public void requestAd(HashMap<String, Object> targetParams) {
    }
    
    @Override
    public void requestInterstitial(Activity activity, HashMap<String, Object> targetParams) {
    	Diagnostics.d(TAG(), "requestInterstitial");
    	if (Diagnostics.getInstance().isEnabled(4)) {
    		Diagnostics.d(TAG(), "siteid=" + mAdPlacement.getSiteid());
    	}
    	    	
    	// No network request is made here; the SDK's own video availability is what
    	// isInterstitialReady reports.
    	activityRef = new SoftReference<Activity>(activity);
    	mInterstitialRequested = true;
    	
    }

    @Override
    public void displayInterstitial(Activity activity) {
    	Diagnostics.d(TAG(), "displayInterstitial");
    	
    	try {
    		// While the placement is paused for this activity, nothing is shown and the requested
    		// flag stays set.
    		if (mAdPlacement.ispaused_until(activity)) {
    			if (Diagnostics.getInstance().isEnabled(4)) {
					Diagnostics.e(TAG(), "mAdPlacement.ispaused_until() is true");
				}
    		} else {
    			activityRef = new SoftReference<Activity>(activity);
    			if (VunglePub.isVideoAvailable()) {
    				VunglePub.setEventListener(mAdListener);				
    				VunglePub.setBackButtonEnabled(false);
    				VunglePub.displayAdvert();
    				// The flag is cleared only after a video was actually shown.
    				mInterstitialRequested = false;
    			}
    		}
    	} catch (Throwable e) {
    		Diagnostics.e(TAG(), e);
    	}

    }

    @Override
    public boolean isInterstitialReady() {
    	boolean isready = VunglePub.isVideoAvailable();
    	
    	Diagnostics.d(TAG(), "isInterstitialReady " + isready);
    	
		if (!isready) {
			// A permission check is logged only when no video is available.
			logPermissionCheck(getContext());
    	}
		
		return isready;
    }
    
    private void resetPlacement() {
    	// When the placement's strings are defined, only a toast is shown. Otherwise the placement
    	// group named by getReset is reset, or, with no group, this placement alone is reset to
    	// the current time.
    	if (mAdPlacement.areStringsDefined()) {
	        mAdPlacement.showNoJoyToast(getContext()); 
    	} else {
    		String reset = mAdPlacement.getReset();
    		if (reset != null ) {
    			PlacementManager.getInstance().resetInterstitials(getContext(), reset);
    		} else {
    			mAdPlacement.reset(getContext(), System.currentTimeMillis());
    		}
    	}
    }

    //
    // implementation
    //
    private VunglePub.EventListener mAdListener = new VunglePub.EventListener()
    {
        @Override
        public void onVungleAdStart() 
        {  
    		Diagnostics.d(TAG(), "onVungleAdStart()");
        }

        @Override
        public void onVungleAdEnd() 
        {
            Diagnostics.d(TAG(), "onVungleAdEnd()");
        }

        @Override
        public void onVungleView(double watched, double length) 
        {
        	Diagnostics.d(TAG(), "onVungleView(), watched=" + watched + " length=" + length);
        	// For example, 24 s of a 30 s video meets 0.8 × 30 = 24, so the placement is paused
        	// for its pause duration; 23 s would reset it instead.
        	boolean viewed80percent = watched >= 0.8 * length;
        	
        	// pause the placement after an 80% view, otherwise reset it
            if (mAdPlacement.areStringsDefined()) {
	        	if (viewed80percent) {
	        		PlacementManager.getInstance().pauseFromClose(getContext(), mAdPlacement.getReset(), mAdPlacement.getPauseDuration());
	        	} else {
	        		resetPlacement();
	        	}
            } else {
        		// Without defined strings, the placement is reset however much was watched.
        		String reset = mAdPlacement.getReset();
        		if (reset != null) {
        			PlacementManager.getInstance().resetInterstitials(getContext(), reset);
        		} else {
        			mAdPlacement.reset(getContext(), System.currentTimeMillis());
        		}
        	}
            
            // notify the placement that the interstitial closed
            HashMap<String,Object> params = new HashMap<String,Object>();
            // Seconds are cut to whole numbers before scaling, so a length of 29.7 s is reported
            // as 29000 ms.
            params.put("1l-video-length", ((int) length) * 1000);		// duration in milliseconds
            params.put("1l-open-duration", ((int) watched) * 1000);
			mAdPlacement.onInterstitialClosed(getContext(), params); 
        }
    };  // adListener
   
}
