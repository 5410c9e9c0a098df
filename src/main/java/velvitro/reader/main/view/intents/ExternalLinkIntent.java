/*
 * Wraps an address in an ACTION_VIEW intent. Starting it when no app can view the address throws
 * ActivityNotFoundException, which the caller must handle.
 */
package velvitro.reader.main.view.intents;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link in whatever app handles it (usually the browser).
 */
public class ExternalLinkIntent extends Intent {

    public ExternalLinkIntent(String url) {
        super(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
