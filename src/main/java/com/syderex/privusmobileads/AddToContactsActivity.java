/*
 * Shows the last caller's number and name, read from PrivusPreferences, and lets the user save
 * them as a Mobile, Home or Work contact through ContactUtils.addContact, or dismiss the screen. A
 * successful save clears the stored last caller, opens PrivusMonitorActivity and closes this
 * screen; Cancel clears the caller and closes without saving. When the never-save preference is
 * set, the save buttons are hidden and Cancel becomes Done. A banner AdView, if the layout has
 * one, is set up in onCreate and follows the activity lifecycle through the overrides below.
 */
package com.syderex.privusmobileads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syderex.privusmobileads.ContactUtils.NumberType;
import com.cysario.adlib.AdView;
import com.cysario.adlib.AdView.AdViewListener;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class AddToContactsActivity extends Activity {

	/**
	 * Static, so one value is shared by every instance in the process; onCreate replaces it when
	 * it builds a new id.
	 */
	private static String attUdid = "123456789012345678901234567890";
	/**
	 * Stays null until onCreate, which the click handlers and clearLastCaller depend on.
	 */
	private PrivusPreferences prefs = null;
	private String udid = "";
	private String product_name = "privuscallerid";
	private String placement_id = "global";
	AdView mAdView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_to_contacts);
        
        prefs = new PrivusPreferences(getApplicationContext());
        
        // Set your Product name. Please replace it with your official product name from CysaRio Support.
		AdView.setProductInfo(this, product_name);
		
        mAdView = (AdView)findViewById(R.id.adview);
		
		// The layout may have no view with this id, so each use of mAdView in this class checks
		// for null first.
		if (mAdView != null) {
        	mAdView.setPlacementId(placement_id);
        	mAdView.setListener(new AdViewListener() {
				
				@Override
				public void onAdRequested(AdView adview) {
					Log.d("SimpleBannerDemo", "onAdRequested");
				}
				
				@Override
				public void onAdReceived(AdView adview) {
					Log.d("SimpleBannerDemo", "onAdReceived");
				}
				
				@Override
				public void onAdRequestFailed(AdView adview, int errorcode,
						String errormessage) {
					Log.d("SimpleBannerDemo", "onAdRequestFailed");
				}
				
				@Override
				public void onSetTargetParams(AdView view,
						HashMap<String, String> params) {
					Log.d("SimpleBannerDemo", "onSetTargetParams called");
				}
				
				@Override
				public boolean onAdClicked(AdView adview, String url) {
					Log.d("SimpleBannerDemo", "onAdClicked called");
					return false;
				}
			});
        }
        
        
        // Final so the anonymous click listeners below can capture them; they keep whatever prefs
        // returned, empty strings included.
        final String strLastCallerNumber;
        final String strLastCallerId;
        TextView tvNumber = (TextView) findViewById(R.id.TextView_CallerNumber);
        TextView tvName = (TextView) findViewById(R.id.TextView_CallerName);
        
        strLastCallerNumber = prefs.getLastCallerNumber();
        strLastCallerId = prefs.getLastCallerId();
        
        // An empty number or an empty name counts as no last caller. finish() does not return, so
        // the button setup below still runs.
        if ((strLastCallerNumber.length() == 0) ||
        	(strLastCallerId.length() == 0)) {
        	// No last caller was found, close the screen.
        	finish();
        }
        else {
        	tvNumber.setText(strLastCallerNumber);
        	tvName.setText(strLastCallerId);
        }
        
        Button buttonMobile = (Button) findViewById(R.id.Button_Mobile);
        buttonMobile.setOnClickListener(new Button.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// addContact catches every exception, logs it and returns false, so on failure the
            	// last caller stays stored and this screen stays open.
            	if (ContactUtils.addContact(getApplicationContext(), strLastCallerNumber, strLastCallerId, NumberType.Mobile)) {
            		// The last caller is cleared only after a successful save, before moving on to
            		// the monitor screen.
            		clearLastCaller();
            		onDone();
            	}
            	else {
            		PMLog.e("AddToContactsActivity", "Error saving contact");
            		//FIXME - pop-up window to inform user 
            	}
            }
        });

        Button buttonHome = (Button) findViewById(R.id.Button_Home);
        buttonHome.setOnClickListener(new Button.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	if (ContactUtils.addContact(getApplicationContext(), strLastCallerNumber, strLastCallerId, NumberType.Home)) {
            		clearLastCaller();
            		onDone();
            	}
            	else {
            		PMLog.e("AddToContactsActivity", "Error saving contact");
            		//FIXME - pop-up window to inform user 
            	}
            }
        });

        Button buttonWork = (Button) findViewById(R.id.Button_Work);
        buttonWork.setOnClickListener(new Button.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	if (ContactUtils.addContact(getApplicationContext(), strLastCallerNumber, strLastCallerId, NumberType.Work)) {
            		clearLastCaller();
            		onDone();
            	}
            	else {
            		PMLog.e("AddToContactsActivity", "Error saving contact");
            		//FIXME - pop-up window to inform user 
            	}
            }
        });
        
        Button buttonCancel = (Button) findViewById(R.id.Button_Cancel);
        buttonCancel.setOnClickListener(new Button.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
        		// Clears the caller without saving and closes without starting
        		// PrivusMonitorActivity, unlike the save buttons.
        		clearLastCaller();
            	finish();
            }
        });

        // See if the user has requested to not save to the contact list
        if (prefs.getNeverSaveToContacts()) {
        	// Change title to indicate no contact will be saved
        	TextView tvTitle = (TextView) findViewById(R.id.TextView_Title);
        	tvTitle.setText(getString(R.string.app_name));
        	
        	// Hide buttons to add to contact list
        	buttonMobile.setVisibility(View.INVISIBLE);
        	buttonHome.setVisibility(View.INVISIBLE);
        	buttonWork.setVisibility(View.INVISIBLE);
        	
        	// Rename Cancel to Done
        	buttonCancel.setText(getString(R.string.done));
        }
		// Builds a 30-character id from 36 upper-case letters and digits using SecureRandom, which
		// gives 36^30 possible ids, and stores it through prefs.setAttUdid().
		if (prefs.getAttUdid() == "") {
			// Holds 36 symbols, so nextInt(chars.length) below returns an index from 0 to 35.
			char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
			Random rand = new SecureRandom();
			int idlength = 30;
			char[] result = new char[idlength];
			for (int i = 0; i < result.length; i++) {
				int randomCharIndex = rand.nextInt(chars.length);
				result[i] = chars[randomCharIndex];
				attUdid = new String(result);
				prefs.setAttUdid(attUdid);
			}
		}
    }
    
    /**
     * Package-private wrapper, so all three save handlers and Cancel clear the caller through one
     * path.
     */
    void clearLastCaller() {
    	prefs.clearLastCaller();
    }
    
    /**
     * finish() after startActivity removes this screen, so Back from the monitor screen does not
     * return here.
     */
    private void onDone() {
    	// Run the Privus phone number monitor
  		Intent intent = new Intent(this, PrivusMonitorActivity.class);
		startActivity (intent);
		finish();
    }
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
    
	@Override
	public void onResume() {
		// The banner resumes before super.onResume; onPause mirrors this by pausing the banner
		// before super.onPause.
		if (mAdView != null) {
			mAdView.resume();
		}
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		// Static calls that take the activity rather than mAdView, so they run without a null
		// check, even when the layout has no banner.
		AdView.startActivity(this);
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		AdView.stopActivity(this);
		super.onStop();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Releases the banner before the activity is torn down in super.onDestroy.
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}
}
