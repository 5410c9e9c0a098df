// Stand-in for the Readium SDK launcher (org.readium.sdk.android.launcher, no registry serves it):
// only the members RDMWebViewController calls, written from that caller. Which spine item the
// reader opens first.
package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPageRequest {

    private final String mIdref;

    private OpenPageRequest(String idref) {
        mIdref = idref;
    }

    public static OpenPageRequest fromIdref(String idref) {
        return new OpenPageRequest(idref);
    }

    JSONObject toJSON() throws JSONException {
        return new JSONObject().put("idref", mIdref);
    }

    @Override
    public String toString() {
        return "OpenPageRequest{idref=" + mIdref + "}";
    }
}
