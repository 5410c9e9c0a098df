/*
 * Keeps the per-library login field definitions fetched by the loader, and supplies a
 * username-and-password default for any library that has none of its own.
 */
package es.velvitro.odiloapp.login;

import android.content.Context;
import android.util.Log;

import es.velvitro.odiloapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginCredentialService {

    private final String credentialsLoginAPI;
    private Map<String, List<LoginCredential>> credentials;
    private LoginCredentialLoader loginCredentialLoader;

    public LoginCredentialService(Context context, LoginCredentialLoader loginCredentialLoader) {
        this.loginCredentialLoader = loginCredentialLoader;
        credentialsLoginAPI = context.getString(R.string.credentialsLoginAPI);
        credentials = new HashMap<>();
    }

    public void load() {
        try {
            // Blocks the calling thread until the loader finishes. An AsyncTask runs only once, so
            // a second load with the same loader throws and lands in the catch, which leaves an
            // empty map.
            credentials = loginCredentialLoader.execute(credentialsLoginAPI).get();
        } catch (Exception e) {
            credentials = new HashMap<>();
            Log.e("", "No se han podido recuperar los campos de login", e);
        }
    }

    public List<LoginCredential> get(String libraryId) {
        List<LoginCredential> libraryCredentials = credentials.get(libraryId);
        // Unknown ids get a fresh two-field list, and so does every id after a failed load.
        if (libraryCredentials == null) {
            libraryCredentials = new ArrayList<>();
            libraryCredentials.add(new LoginCredential("username", true, false));
            libraryCredentials.add(new LoginCredential("password", false, true));
        }
        return libraryCredentials;
    }
}
