// Stand-in for the Readium SDK (org.readium.sdk.android, no registry serves it): only the members
// RDMWebViewController calls, written from that caller; the href is for ReadiumJSApi.openBook.
package org.readium.sdk.android;

public class SpineItem {

    private final String mIdRef;
    private final String mHref;

    SpineItem(String idRef, String href) {
        mIdRef = idRef;
        mHref = href;
    }

    public String getIdRef() {
        return mIdRef;
    }

    public String getHref() {
        return mHref;
    }
}
