// Stand-in for the Readium SDK launcher (org.readium.sdk.android.launcher, no registry serves it):
// only the members RDMWebViewController calls, written from that caller. The reader's layout
// settings: synthetic two-page spread, font size in percent, gap between columns in pixels.
package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerSettings {

    private final boolean mSyntheticSpread;
    private final int mFontSize;
    private final int mColumnGap;

    public ViewerSettings(boolean syntheticSpread, int fontSize, int columnGap) {
        mSyntheticSpread = syntheticSpread;
        mFontSize = fontSize;
        mColumnGap = columnGap;
    }

    JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("syntheticSpread", mSyntheticSpread)
                .put("fontSize", mFontSize)
                .put("columnGap", mColumnGap);
    }
}
