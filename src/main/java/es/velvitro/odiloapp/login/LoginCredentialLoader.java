/*
 * Downloads a JSON array on an AsyncTask background thread, using the URL passed as the first
 * execute argument, and groups its login credentials by client id. The result maps each client id
 * to its credential list. Any failure or non-200 status gives an empty map instead of an
 * exception, and the service treats that as no library-specific fields.
 */
package es.velvitro.odiloapp.login;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginCredentialLoader extends AsyncTask<String, Void, Map<String, List<LoginCredential>>> {

    private static final String CLIENT_ID = "clientId";
    public static final String CREDENTIALS = "credentials";
    private static final String TAG = LoginCredentialLoader.class.getName();

    @Override
    protected Map<String, List<LoginCredential>> doInBackground(String... params) {
        // This map stays empty unless a 200 response parses fully, so errors and other statuses
        // both return an empty map.
        Map<String, List<LoginCredential>> credentials = new HashMap<>();
        try {
            // FIXME añadir timeout
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(params[0]);

            HttpResponse response = httpClient.execute(request);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                credentials = parse(response);
            }
            // FIXME handle if response is not successful
        } catch (Exception e) {
            Log.e(TAG, "Error al recuperar los campos de login", e);
        }

        return credentials;
    }

    private Map<String, List<LoginCredential>> parse(HttpResponse response)
            throws IOException, JSONException {
        String jsonString = EntityUtils.toString(response.getEntity());
        JSONArray loginCredentialsJson = new JSONArray(jsonString);
        Map<String, List<LoginCredential>> credentials = new HashMap<>();

        // Each element must hold a clientId string and a credentials array. A missing key or wrong
        // type throws JSONException, which aborts the whole parse and is caught in doInBackground.
        for(int i = 0; i < loginCredentialsJson.length(); i++) {
            JSONObject loginCredentialJson = loginCredentialsJson.getJSONObject(i);
            String libraryId = loginCredentialJson.getString(CLIENT_ID);
            JSONArray credentialsJson = loginCredentialJson.getJSONArray(CREDENTIALS);

            for (int j = 0; j < credentialsJson.length(); j++) {
                LoginCredential credential = LoginCredential.createFromJson(
                        credentialsJson.getJSONObject(j));

                // Entries that share a clientId append to one list. For example, client a with [x,
                // y] and then a again with [z] gives a -> [x, y, z]. A client with an empty
                // credentials array gets no key at all.
                if (credentials.get(libraryId) == null) {
                    credentials.put(libraryId, new ArrayList<LoginCredential>());
                }

                credentials.get(libraryId).add(credential);
            }
        }

        return credentials;
    }
}
