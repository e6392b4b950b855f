/*
 * Shows a server-delivered HTML ad in a WebView and wires that view to the placement's request,
 * failure and click flow. requestAd starts an AdRequest on a new thread; the request POSTs a JSON
 * body, keeps the X-Click-Handler header in mClickHandler, then posts the decoded HTML to the UI
 * thread to load. When a page finishes loading, MyWebViewClient tells the parent AdView to resume.
 * When the ad navigates, it fires a ClickRequest to the stored handler and opens the target URL in
 * AdActivity. destroy() nulls mAdView, and every later UI-thread step checks for that null first.
 */
package com.cysario.adlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class ProxyPsmAdServer extends BaseAdProxy {

	private String _tag;
	private WebView mAdView; 
	/**
	 * Written by the request thread in processResponseHeaders and read on the UI thread when a
	 * click happens. It keeps its last value until a later response carries the header again.
	 */
	private String mClickHandler;
	/**
	 * Shared by all instances and bumped in the constructor. TAG() reads it only on its first
	 * call, so the tag holds the count at that moment, not at construction.
	 */
	private static int instanceId = 0;

	@Override
	protected String TAG() {
        if (_tag == null) {
            _tag = "ProxyPsmAdServer-" + instanceId;
        }
        return _tag;
    }
    
    
	//
    // Public Interface
    //

	@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
	public ProxyPsmAdServer(Context context, AdPlacement placement, AdView parent) {
        // This constructor builds the WebView; the Activity constructor below leaves mAdView null,
        // so getProxiedView returns null for such instances.
        super(context, placement, parent);
		
        instanceId++;
        
        mAdView = new localWebView(context);
        // The ad view is made non-focusable so it does not take focus or keyboard input from the
        // host layout.
        mAdView.setFocusable(false);
		mAdView.setFocusableInTouchMode(false);
        mAdView.getSettings().setJavaScriptEnabled(true);
        mAdView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        mAdView.getSettings().setDomStorageEnabled(true);
        mAdView.getSettings().setAppCacheEnabled(true);
		mAdView.getSettings().setDatabaseEnabled(true);
        
        // Navigation goes to MyWebViewClient, which routes clicks to AdActivity; script dialogs,
        // geolocation and storage quota go to MyWebChromeClient.
        mAdView.setWebViewClient(new MyWebViewClient());
        mAdView.setWebChromeClient(new MyWebChromeClient());
    }

	public ProxyPsmAdServer(Activity activity, AdPlacement placement) {
        super(activity, placement);
    }
    
    @Override
    public View getProxiedView() {
    	return mAdView;
    }
    
    @Override
    public void startActivity(Activity activity) {
    }
    
    @Override
    public void stopActivity(Activity activity) {
    }
    
    @Override
    public void destroy() {
		Diagnostics.d(TAG(), "destroy");
    	
    	// The order matters: the view is detached before it is destroyed, and mAdView is then
    	// nulled so runnables already posted skip loading into it.
    	super.destroy();	// takes the web view out of the AdView
    	if (mAdView != null) {
    		mAdView.destroy();
    		mAdView = null;
   		}
    }
    
	//
	//  implementation
	//
	@Override
    public void invalidate() {
    	if (mAdView != null) {
    		mAdView.invalidate();
   		}
    }
		
	@Override
    public void requestAd(HashMap<String, Object> targetParams) {
		Diagnostics.d(TAG(), "requestAd");
		
		try {
	        if (Diagnostics.getInstance().isEnabled(4)) {
	        	Diagnostics.d(TAG(), "siteid=" + mAdPlacement.getSiteid());
	        }
	        
	        logTargetParams(targetParams);

	        // The broadcast and the usage event are sent on the calling thread, before the network
	        // request starts.
	        mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.adview.requested", null);
	        SendAdUsage.trackEvent(getContext(), mAdPlacement, "request", targetParams, null);
			
	        // request ads asynchronously
	        AdRequest runnable = new AdRequest(targetParams);
			Thread thread = new Thread(runnable);
			thread.start();	
			
		} catch (Throwable e) {
			// Any failure while logging, broadcasting or starting the thread is only logged, so
			// the caller gets neither an exception nor a failure callback.
			Diagnostics.e(TAG(), e);
		}
	}

	@Override
    public void requestInterstitial(Activity activity, HashMap<String, Object> targetParams) {
    }

	@Override
    public boolean isInterstitialReady() {
		return false;
    }

	@Override
    public void displayInterstitial(Activity activity) {
    }
    
    /**
     * Builds the ad request from the targeting map at construction time; the base class then calls
     * ConstructURL, ConstructPOST and the response hooks.
     */
    class AdRequest extends ServerBase
	{
		String adwidth = null;
		String adheight = null;
		String params = null;

    	public AdRequest(HashMap<String, Object> targetParams)
    	{
    		// Setting this to false means an empty response body is not accepted as a success.
    		mZeroBytesAllowed = false;
    		
    		// additional Psm targeting parameters
    		try {
	    		// Turns every non-null entry into a quoted JSON member, joined by ", ". For
	    		// example {AGE=30} becomes "AGE":"30". ADSIZES is included too, and null values
	    		// are dropped.
	    		StringBuilder sb = new StringBuilder();
	             
	             Set<String> set = targetParams.keySet();
	             Iterator<String> itr = set.iterator();
	             while (itr.hasNext())
	             {
	             	String key = itr.next();
	             	Object item = targetParams.get(key);
	                 if (item != null)
	                 {
	                     if (sb.length() > 0) { sb.append(", "); }
	                         
	                     sb.append(JSONObject.quote(key));
	                     sb.append(":");
	                     sb.append(JSONObject.quote(item.toString()));
	                 }
	             }
	             
	             // With no non-null entries, params stays null and ConstructPOST leaves out the
	             // "target" object.
	             if (sb.length() > 0) {
	                  params = sb.toString();
	             }
	             
	             // Each size is checked in turn and a later one overwrites an earlier one. For
	             // example "320x50, 300x250" leaves adwidth "300" and adheight "250"; an entry
	             // with no 'x' is skipped.
	             if (targetParams.containsKey("ADSIZES")) {
	            	 String[] arraysizes = ((String)targetParams.get("ADSIZES")).split(",");
	            	 
	            	 for (String size : arraysizes) {
	            		  size = size.trim();
	            		  int idx = size.indexOf('x');
	            		  if (idx != -1) {
	            		      adwidth = size.substring(0, idx);
	            		      adheight = size.substring(idx + 1);
	            		  }
	            	 }
	             }
	             
    		} catch (Exception e) {
    			// A non-String ADSIZES value or a null map lands here; fields already set are kept
    			// and the request still runs.
    			Diagnostics.e(TAG(), e);
    		}
    	}

    	protected String TAG() { return "AdRequest"; }
    	
    	@Override
    	protected String ConstructURL()
    	{
    		return "https://ads-qa.example";
    	}
    	
    	@Override
    	protected String ConstructPOST() {
    		// Assembles the JSON by hand, with every value written as a string, e.g.
    		// {"ola_id":"…", "device_id":"…", "placement":"…", …, "screen_width":"1080",
    		// "target":{"AGE":"30"}}.
    		StringBuilder postdata = new StringBuilder();
    		
    		postdata.append("{");
			String olaId = Preferences.getSimplePref(ProxyPsmAdServer.this.getContext(), "ola_id", "");
			// An empty ola_id preference falls back to the ads-product-name preference, which may
			// also be empty.
			if (olaId.length() == 0) {
				olaId = Preferences.getSimplePref(ProxyPsmAdServer.this.getContext(), "ads-product-name", "");
			}
			postdata.append("\"ola_id\":\"");
			postdata.append(olaId);
    		postdata.append("\"");
    		// mss_id is only added when the consumer id is non-empty.
    		if (Preferences.getMobileConsumerId(ProxyPsmAdServer.this.getContext()).length() > 0) {
				postdata.append(", \"mss_id\":\"");
    			postdata.append(Preferences.getMobileConsumerId(ProxyPsmAdServer.this.getContext()));
	    		postdata.append("\"");
    		}
    		postdata.append(", \"device_id\":\""); 
    		postdata.append(Utils.getAndroidId(ProxyPsmAdServer.this.getContext()));
    		postdata.append("\"");
    		postdata.append(", \"placement\":\"");
    		postdata.append(mAdPlacement.getID());
    		postdata.append("\"");	
    		postdata.append(", \"pubid\":\"");
    		postdata.append(mAdPlacement.getPubid());
    		postdata.append("\"");
    		postdata.append(", \"siteid\":\"");
    		postdata.append(mAdPlacement.getSiteid());
    		postdata.append("\"");
			postdata.append(", \"screen_width\":\"");
			postdata.append(Utils.getScreenWidth());
			postdata.append("\"");
			postdata.append(", \"screen_height\":\"");
			postdata.append(Utils.getScreenHeight());
			postdata.append("\"");
			if (adwidth != null) {
	    		postdata.append(", \"ad_width\":\"");
				postdata.append(adwidth);
				postdata.append("\"");				
			}
			if (adheight != null) {
	    		postdata.append(", \"ad_height\":\"");
				postdata.append(adheight);
				postdata.append("\"");				
			}
			if (params != null) {
	    		postdata.append(", \"target\":{");
	    		postdata.append(params);
	    		postdata.append("}");
			}
    		postdata.append("}");
    		
    		return postdata.toString();
    	}
    	
        /**
         * Captures the click handler URL from the http response headers.
         * Callback from ServerBase when a response is available.
         */
        @Override
        protected void processResponseHeaders(Map<String, List<String>> headers) {
			// Only the first value of the header is kept.
			if (headers.containsKey("X-Click-Handler")) {
				List<String> values = headers.get("X-Click-Handler");
				if (values.size() > 0) {
					mClickHandler = values.get(0);
				}
			}
        }
    	
		/**
		 * Process ad response data as html.
		 */
		@SuppressLint("NewApi")
		@Override
    	public boolean ProcessResponse() throws EOFException
    	{
    		try
    		{
    			// The raw bytes are gunzipped only when the base class has marked the response as
    			// gzip-encoded, and are then decoded as UTF-8.
    			ByteArrayInputStream stm = new ByteArrayInputStream(data);
    			InputStream is = stm;
    			if (mResponseGzipped) {
    				is = new GZIPInputStream(stm);
    			}
    			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
    			mResponse = readAll(rd);
    			stm.close();
    			// An empty body loads nothing, yet the method still returns true.
    			if (mResponse != null && mResponse.length() > 0) {
    				// load the ad on the UI thread
    				mAdViewParent.post(new Runnable() 
    				{
    					@Override
    					public void run() 
    					{
    						// The runnable may run after destroy(), so the null check keeps it
    						// from touching a destroyed view.
    						if (mAdView != null) {		// null once destroy() has run
    							mAdView.loadData(mResponse, "text/html", "UTF-8");  
    						}
    					}
    				});
    			}				
    		} catch (Throwable e) {
    			Diagnostics.e(TAG(), e);
    		}
    		
            // Returns true even when decoding failed in the catch above.
            return true;
    	}
    	
    	@Override
    	public void ProcessFailure() {
        	Diagnostics.w(TAG(), "onError (" + mResponseCode + ") " + mResponse);

        	// The response text, when present, goes out with the failure broadcast under
        	// "1l-error-message".
        	HashMap<String, Object> params = null;
        	if (mResponse != null) {
    			params = new HashMap<>();
    			params.put("1l-error-message", mResponse);
    		}
    		mAdPlacement.sendBroadcast(ProxyPsmAdServer.this.getContext(), "com.cysario.adlib.adview.request.failed", params);
    		
    		mAdViewParent.post(new Runnable() {
    		    public void run() {
    				// On the UI thread, a placement with a rollover id asks the parent for the
    				// rollover ad, unless the placement is paused, in which case nothing more
    				// happens. Without a rollover id, the failure is passed to the parent.
    				if (mAdPlacement.getRolloverId() != null) {
    					if (mAdPlacement.ispaused()) { 
  							if (Diagnostics.getInstance().isEnabled(4)) {
  								Diagnostics.e(TAG(), "isPaused=true, do not request rollover ad");
  							}
  							return;
  						}
    					mAdViewParent.requestAd(false);		// switch to rollover
    				} else {
    					mAdViewParent.requestFailed(mResponseCode, mResponse);
    				}
    		    }
    		});
    	}
	};
	
	/**
	 * Loads and clicks inside the ad page are handled here.
	 */
	class MyWebViewClient extends WebViewClient
	{
        @SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (Diagnostics.getInstance().isEnabled(4)) {
				Diagnostics.d(TAG(), "shouldOverrideUrlLoading, url=" + url);
			}
			
			// A click is reported to the handler URL only when the last response carried
			// X-Click-Handler.
			if (mClickHandler != null) {
				ClickRequest runnable = new ClickRequest();
				Thread thread = new Thread(runnable);
				thread.start();	
			}
			
			Context context = view.getContext();
			
			Intent actIntent = new Intent(context, AdActivity.class);
			// The WebView's context need not be an Activity, and starting an activity from a
			// non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
			actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			actIntent.putExtra("url", url);
			context.startActivity(actIntent);
			
            // Returning true stops the WebView from loading the URL itself, so the ad stays shown
            // and the target opens in AdActivity.
            return true;
        }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	        if (Diagnostics.getInstance().isEnabled(4)) {
	        	Diagnostics.d(TAG(), "onPageStarted, url=" + url);
	        }
	        super.onPageStarted(view, url, favicon);
	    }
		
		@Override
		public void onPageFinished(WebView view, String url)
	    {
	        if (Diagnostics.getInstance().isEnabled(4)) {
	        	Diagnostics.d(TAG(), "onPageFinished, url=" + url);
	        }
	        try {
				// A paused placement returns before the timestamp is set and the parent is
				// resumed, and super.onPageFinished is skipped too.
				if (mAdPlacement.ispaused()) { 
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.e(TAG(), "isPaused=true, ignoring ad");
					}
					return;
				}
	
				mAdPlacement.setTimestamp(System.currentTimeMillis());
	
				// Each finished page load stamps the placement and asks the parent AdView to
				// resume showing.
				mAdViewParent.resumeAdView(true);
			} catch (Throwable e) {
				Diagnostics.e(TAG(), e);
			}
	        super.onPageFinished(view, url);
	    }
	}	
	
	class MyWebChromeClient extends WebChromeClient
	{ 
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The prompt needs an Activity that is not finishing to host the dialog. Otherwise, or
			// with no view, access is denied at once.
			Context context = (mAdView != null) ? mAdView.getContext() : null;
			if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
				callback.invoke(origin, false, false);
				return;
			}
			new AlertDialog.Builder(context)
				.setMessage("Allow this ad to access your location?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The last argument is false, so the choice applies only to this request
						// and is not remembered.
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.invoke(origin, false, false);
					}
				})
				.show();
		}
		
		// An ad's script dialogs are not shown: each is answered at once (alert dismissed,
		// confirm and prompt declined), so the page's script goes on.
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	    {
	        result.confirm();
	        return true;
	    }
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
	    {
	        result.cancel();
	        return true;
	    }
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result )
		{
			result.cancel();
			return true;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
											long currentQuota, long estimatedSize, 
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
		{
			if (Diagnostics.getInstance().isEnabled(4)) {
        		Diagnostics.d(TAG(), "onExceededDatabaseQuota");
        	}
			// 10 MB is 10,485,760 bytes. A request below that is granted exactly estimatedSize; at
			// or above it, updateQuota is not called.
			long MAX_QUOTA = 1024 * 1024 * 10;		// 10 MB
	        if (estimatedSize < MAX_QUOTA) {
	        	if (Diagnostics.getInstance().isEnabled(4)) {
	        		Diagnostics.d(TAG(), "MyWebChromeClient - update quota to estimatedSize=" + estimatedSize);
	        	}
	            quotaUpdater.updateQuota(estimatedSize);
	        } else { 
	        	Diagnostics.w(TAG(), "MyWebChromeClient - quota exceeded");
	        }
	    }  
		
	}	

	// reads all lines, keeping the line breaks (a script's line comments end at them)
	private static String readAll(BufferedReader rd) throws IOException {
	    // Each line gets a '\n' added, the last one included, so "a\r\nb" becomes "a\nb\n".
	    StringBuilder sb = new StringBuilder();
	    
	    String inputLine;
	    while ((inputLine = rd.readLine()) != null) {
	        sb.append(inputLine).append('\n');
	    }
	 
	    return sb.toString();
	}
	
	class localWebView extends WebView {
		public localWebView(Context context) {
			super(context);
		}

		@Override
		protected void onDetachedFromWindow() {
			// AdActivity is told about the detach before the WebView's own handling runs.
			AdActivity.onPauseWebview(this);
			
			super.onDetachedFromWindow();
		}
	}
	
	/**
	 * Fires a request to the click handler URL captured from the ad response; it is started on its
	 * own thread for each click.
	 */
	class ClickRequest extends ServerBase {
    	@Override
    	protected String TAG() { return "ClickRequest"; }
    	
    	@Override
    	protected String ConstructURL()
    	{
    		// Read when the base class builds the request, so it uses whatever handler value is
    		// stored at that moment.
    		return mClickHandler;
    	}
	}
}
