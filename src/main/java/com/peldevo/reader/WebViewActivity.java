/*
 * Opens the page whose address arrives in the launching intent and copies each page title into the
 * custom title bar. Back steps through the WebView history before it leaves the activity.
 */
package com.peldevo.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the web page given in the "url" extra (terms of use and other account links), with the
 * page title in the custom title bar.
 */
public class WebViewActivity extends Activity {

	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout set
		// after it, or the title bar cannot be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		mWebView = new WebView(this);
		setContentView(mWebView);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.library_titlebar);
		// This lookup only works once the title layout is in place; the anonymous client below
		// captures the view.
		final TextView titlebarTextView = (TextView) findViewById(R.id.titlebar_text);

		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titlebarTextView.setText(title);
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		// Back first walks the page history, and only on the first page does it close the
		// activity.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
