// Stand-in for the Readium SDK (org.readium.sdk.android, no registry serves it): only the members
// RDMWebViewController calls, written from that caller. One OPF manifest entry.
package org.readium.sdk.android;

public class ManifestItem {

    private final String mMediaType;

    ManifestItem(String mediaType) {
        mMediaType = mediaType;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public boolean isHtml() {
        return "application/xhtml+xml".equals(mMediaType) || "text/html".equals(mMediaType);
    }
}
