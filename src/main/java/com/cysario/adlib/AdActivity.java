package com.cysario.adlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of a clicked ad (the "url" extra) in a full-screen WebView.
 */
public class AdActivity extends Activity {

	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());	// follow the ad's links here
		setContentView(mWebView);

		String url = getIntent().getStringExtra("url");
		if (url == null) {
			finish();
			return;
		}
		mWebView.loadUrl(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	protected void onPause() {
		onPauseWebview(mWebView);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}

	/** Stops a WebView's plugins, media and timers while it is out of sight. */
	public static void onPauseWebview(WebView webView) {
		if (webView != null) {
			webView.onPause();
		}
	}
}
