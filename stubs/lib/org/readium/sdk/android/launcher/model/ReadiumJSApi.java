// Stand-in for the Readium SDK launcher (org.readium.sdk.android.launcher, no registry serves it):
// only the members RDMWebViewController calls, written from that caller. Turns calls into
// "javascript:" URLs for the reader page (readium-shared-js) and hands them to the JSLoader.
package org.readium.sdk.android.launcher.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.Package;
import org.readium.sdk.android.SpineItem;

public class ReadiumJSApi {

    public interface JSLoader {
        void loadJS(String js);
    }

    private final JSLoader mJSLoader;

    public ReadiumJSApi(JSLoader jsLoader) {
        mJSLoader = jsLoader;
    }

    /** Evaluates {@code js} in the page and returns its value as a string through LauncherUI.setJSRetVal(index, value). */
    public void evaluateJS(int index, String js) {
        mJSLoader.loadJS("javascript:LauncherUI.setJSRetVal(" + index + ", String(eval(" + JSONObject.quote(js) + ")));");
    }

    /** Opens the package in the reader page at the requested spine item. */
    public void openBook(Package pckg, ViewerSettings viewerSettings, OpenPageRequest openPageRequest) {
        try {
            JSONArray items = new JSONArray();
            for (SpineItem item : pckg.getSpineItems()) {
                items.put(new JSONObject().put("idref", item.getIdRef()).put("href", item.getHref()));
            }
            JSONObject packageData = new JSONObject()
                    .put("rootUrl", pckg.getBasePath())
                    .put("spine", new JSONObject().put("items", items));
            JSONObject data = new JSONObject()
                    .put("package", packageData)
                    .put("settings", viewerSettings.toJSON())
                    .put("openPageRequest", openPageRequest.toJSON());
            mJSLoader.loadJS("javascript:ReadiumSDK.reader.openBook(" + data + ");");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
