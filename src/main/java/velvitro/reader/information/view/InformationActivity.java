/*
 * Fills its whole window with a WebView built in code and loads an address taken from the starting
 * intent. An explicit custom address wins. Otherwise, the load-type code is mapped to an address
 * through the stored library configuration.
 */
package velvitro.reader.information.view;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.prefs.AppPreferences;

import loadtype.InformationLoadType;

import velvitro.reader.base.view.BaseActivity;

/**
 * Shows an information page of the library (privacy, terms, accessibility) or a page the caller
 * names, in a web view.
 */
public class InformationActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);

        Intent intent = getIntent();
        String title = intent.getStringExtra("information_custom_title");
        String url = intent.getStringExtra("information_custom_url");
        // Without the extra, the code is 0; when fromCode gives null, no configured address is
        // looked up.
        InformationLoadType type = InformationLoadType.fromCode(intent.getIntExtra("information_load_type_intent_param", 0));
        if (url == null && type != null) {
            url = AppPreferences.getInstance().getConfigurationResponse().getInformationUrl(type);
        }
        if (title != null) setTitle(title);
        // A null or empty address leaves the web view blank.
        if (url != null && !url.isEmpty()) webView.loadUrl(url);
    }
}
