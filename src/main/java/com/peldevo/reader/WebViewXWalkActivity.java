/*
 * Shows a page in a WebView with JavaScript and DOM storage turned on, and takes both addresses
 * from the intent. Back walks the page history; once that runs out, it restarts the store activity
 * at backUrl and closes this one.
 */
package com.peldevo.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an online reader page ("urlToLoad", opened from the web store) in a plain WebView. Back
 * returns to the web store page it came from ("backUrl").
 */
public class WebViewXWalkActivity extends Activity {

	private WebView mWebView;
	private String backUrl;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);

		mWebView.getSettings().setJavaScriptEnabled(true);
		// DOM storage lets the loaded pages use localStorage and sessionStorage.
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());

		// This is read once at creation and kept, because back may need it long after the intent
		// was handled.
		backUrl = getIntent().getStringExtra("backUrl");
		mWebView.loadUrl(getIntent().getStringExtra("urlToLoad"));
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			// The store page may itself have moved on to the reader's address, so it is loaded
			// again at backUrl.
			Intent intent = new Intent(this, WebStoreActivity.class);
			intent.putExtra(WebStoreActivity.STORE_URL, backUrl);
			// The store title is the first entry of the main menu options array.
			intent.putExtra(WebStoreActivity.TITLE, getResources().getStringArray(R.array.main_menu_options)[0]);
			intent.putExtra(WebStoreActivity.IS_EXTERNAL, false);
			// CLEAR_TOP with SINGLE_TOP reuses a store activity that is already running and drops
			// the activities above it, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}
}
