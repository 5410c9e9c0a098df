/*
 * Builds the catalog, loans and holds page URLs from the library base URL, which sits in the same
 * preferences file and key that the login service reads.
 */
package es.velvitro.odiloapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {


    private final SharedPreferences preferences;
    private static final String KEY_PREF_LIBRARY_URL = "libraryUrl";


    public Preferences(Context context) {
        preferences = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
    }


    public String getCatalogUrl() {
        // An unset base URL yields just the relative path. The three getters differ only in the
        // fragment.
        return preferences.getString(KEY_PREF_LIBRARY_URL, "") + "/opac/?client=app#1";
    }

    public String getLoansUrl() {
        return preferences.getString(KEY_PREF_LIBRARY_URL, "") + "/opac/?client=app#2";
    }

    public String getHoldsUrl() {
        return preferences.getString(KEY_PREF_LIBRARY_URL, "") + "/opac/?client=app#3";
    }
    
}
