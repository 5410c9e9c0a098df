/*
 * Plain model of a library built from one JSON object, with an optional list of partner libraries
 * attached later by LibraryService.
 */
package es.velvitro.odiloapp.library;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Library {
    private static final String APPS_ID = "appsId";
    private static final String URL = "url";
    private static final String NAME = "name";
    private static final String CLIENT_ID = "clientId";
    private String name;
    private String url;
    /**
     * Filled from the JSON "clientId" key; LibraryService uses it as the key to look up this
     * library's partners.
     */
    private String code;
    private List<String> appsId;
    private List<Library> partners;

    public Library(String name, String url, String code, List<String> appsId) {
        this.name = name;
        this.url = url;
        this.code = code;
        this.appsId = appsId;
        // Partners start as an empty list, so getPartners returns a list until setPartners
        // replaces it.
        this.partners = new ArrayList<>();
    }

    public static Library createFromJson(JSONObject jobject) throws JSONException {
        // optString gives an empty string for a missing key, so name, url and code are never null
        // after createFromJson.
        String name = jobject.optString(NAME);
        String url = jobject.optString(URL);
        String code = jobject.optString(CLIENT_ID);
        List<String> appsId = new ArrayList<>();
        // optJSONArray returns null when the key is absent or not an array, leaving appsId empty
        // rather than throwing.
        JSONArray jarray = jobject.optJSONArray(APPS_ID);
        if(jarray != null){
            for (int i = 0; i < jarray.length(); i++) {
                appsId.add(jarray.getString(i));
            }
        }
        return new Library(name, url, code, appsId);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the stored list itself, so callers that change it change this library.
     */
    public List<String> getAppsId() {
        return appsId;
    }

    public List<Library> getPartners() {
        return partners;
    }

    public void setPartners(List<Library> partners) {
        this.partners = partners;
    }

    @Override
    public String toString(){
        return name;
    }
}
