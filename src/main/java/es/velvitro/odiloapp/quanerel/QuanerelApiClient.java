/*
 * Talks to two servers: the library server, for loan resources and a per-user session key
 * authenticated by the WebView cookie, and the Quanerel API, for sessions and audiobook metadata
 * authenticated by an Api-Key header. The constructor reads the user and library URL from the
 * "viewerPreferences" shared preferences, runs a login check, captures the cookie for that URL and
 * picks the API root. Each request creates its own DefaultHttpClient and shuts its connection
 * manager down in finally. All calls do blocking network I/O on the calling thread.
 */
package es.velvitro.odiloapp.quanerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.peldevo.reader.DLReaderApplication;
import com.quanerel.audioengine.model.Content;
import com.google.gson.Gson;

import es.velvitro.odiloapp.login.VelvitroLoginService;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Quanerel audiobook API and the library's Quanerel loan endpoints. Every request
 * stores its body in the shared result field, and a failed request clears it.
 */
public class QuanerelApiClient {

    public static final String QUANEREL_SESSION = "quanerel.session";
    public static final String QUANEREL_CONSUMER_KEY = "quanerel.consumer_key";
    public static final String QUANEREL_RESOURCE_URL = "quanerel.resource_url";

    /**
     * Default API root used when no "quanerel_api_url" resource exists; it ends with a slash
     * because relative paths such as "v3/sessions" are appended with no separator.
     */
    private static final String API_URL = "https://api.findawayworld.com/";
    /**
     * Sent as the Api-Key header on every request to the Quanerel API.
     */
    private static final String API_KEY = "YOUR_QUANEREL_API_KEY";

    /**
     * Any value taken from the resource must also end with a slash, since api_call and
     * getSessionKey concatenate paths directly onto it.
     */
    private String apiUrl;
    private String consumerKey;
    /**
     * Shared by getSession and getSessionKey; each call overwrites it, so the last call's outcome
     * is what a later failed parse in getSessionKey returns.
     */
    private String sessionKey;
    private String result;
    /**
     * Captured once here and used only by getResource; getSession looks the cookie up again.
     */
    private String cookie;

    private SharedPreferences preferences;
    private String user;
    private String libraryUrl;
    private VelvitroLoginService velvitroLoginService;

    public QuanerelApiClient() {
        preferences = DLReaderApplication.getAppContext().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
        // Missing preferences default to empty strings, which then feed the URLs built in
        // getSession and the cookie lookup.
        user = preferences.getString("user", "");
        libraryUrl = preferences.getString("libraryUrl", "");
        velvitroLoginService = new VelvitroLoginService();
        // The login check runs before the cookie is read below.
        if(!velvitroLoginService.isLoged()) {
            velvitroLoginService.loginCurrentUser();
        }
        CookieSyncManager.createInstance(DLReaderApplication.getAppContext());
        CookieManager instance = CookieManager.getInstance();
        cookie = instance.getCookie(libraryUrl);

        Log.v("Creo QuanerelApiClient", libraryUrl);

        // The API root is the string resource "quanerel_api_url" where the build has one.
        Context context = DLReaderApplication.getAppContext();
        // getIdentifier returns 0 when the build has no such resource, which selects API_URL.
        int setting = context.getResources().getIdentifier("quanerel_api_url", "string", context.getPackageName());
        apiUrl = setting != 0 ? context.getString(setting) : API_URL;
    }

    /**
     * Fetches a loan resource using the cookie captured at construction. If the request fails, null
     * is returned.
     */
    public QuanerelResource getResource (String resourceUrl) {

        DefaultHttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(resourceUrl);
            httpGet.addHeader("content-type", "application/json");
            httpGet.addHeader("Cookie",cookie);
            HttpResponse response = httpClient.execute(httpGet);
            result = EntityUtils.toString(response.getEntity());

            Log.v("respuesta", result);

        } catch (Exception e) {
            Log.e(QuanerelApiClient.class.getName(), "Error al obtener json", e);
            result = null;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        Gson gson = new Gson();
        // The body is parsed whatever the HTTP status was; a body that does not fit
        // QuanerelResource makes Gson throw here, outside the try.
        QuanerelResource fa_session = gson.fromJson(result, QuanerelResource.class);

        return fa_session;
    }



    /**
     * Asks the library server for a Quanerel session key for the stored user. It reads a fresh
     * cookie rather than the one from construction.
     */
    public String getSession () {

        CookieSyncManager.createInstance(DLReaderApplication.getAppContext());
        CookieManager instance = CookieManager.getInstance();
        // This local shadows the cookie field, so the field keeps the value from construction.
        final String cookie = instance.getCookie(libraryUrl);

        DefaultHttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            // For user "u1" the request goes to libraryUrl +
            // "/opac/rest/v1/LoanService/quanerel/session-key/u1".
            String service = libraryUrl + "/opac/rest/v1/LoanService/quanerel/session-key/"+user;
            HttpGet httpGet = new HttpGet(service);
            httpGet.addHeader("content-type", "application/json");
            httpGet.addHeader("Cookie",cookie);
            HttpResponse response = httpClient.execute(httpGet);
            result = EntityUtils.toString(response.getEntity());

        } catch (Exception e) {
            Log.e(QuanerelApiClient.class.getName(), "Error al loguear con Quanerel", e);
            result = null;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        // Reset first, so a network or parse failure returns an empty string rather than an
        // earlier key.
        sessionKey = "";

        if (result!=null) {
            try {
                JSONObject           jsonRoot    = new JSONObject(result);
                // The key is read from a nested object, {"response": {"session_key": ...}}, unlike
                // the top-level key that getSessionKey expects.
                if (jsonRoot !=null)  sessionKey = jsonRoot.getJSONObject("response").getString("session_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return sessionKey;

    }

    /**
     * Requests a session directly from Quanerel for one account with no restrictions. Unlike
     * getSession, a parse failure returns whatever sessionKey held before.
     */
    public String getSessionKey (String consumer_key, String account_id) {

        this.consumerKey = consumer_key;

        // The request body has the form {"consumer_key": key, "account_ids": [account_id],
        // "restrictions": []}.
        JSONArray restrictions = new JSONArray();
        JSONArray accountIds = new JSONArray();
        accountIds.put(account_id);

        JSONObject body = new JSONObject();
        try {
            body.put("consumer_key", consumer_key);
            body.put("account_ids", accountIds);
            body.put("restrictions", restrictions);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DefaultHttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            String service = apiUrl + "v3/sessions";
            HttpPost httpPost = new HttpPost(service);
            httpPost.addHeader("Api-Key", API_KEY);
            httpPost.addHeader("content-type", "application/json");

            StringEntity resultS = new StringEntity(body.toString());
            httpPost.setEntity(resultS);
            HttpResponse response = httpClient.execute(httpPost);
            result = EntityUtils.toString(response.getEntity());

        } catch (Exception e) {
            Log.e(QuanerelApiClient.class.getName(), "Error al loguear con Quanerel", e);
            result = null;
            // A network failure returns null here, whereas getSession returns an empty string on
            // failure.
            sessionKey = null;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        if (result != null) {
            try {
                JSONObject jsonRoot = new JSONObject(result);
                // The Quanerel sessions reply carries session_key at the top level.
                sessionKey =  jsonRoot.getString("session_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return sessionKey;

    }

    /**
     * Fetches audiobook metadata. If the call fails, null is parsed and null is returned.
     */
    public Content getAudiobook(String audiobookId){

        String api_response = "";
        try {
            // With id "123" the request goes to apiUrl + "v3/audiobooks/123".
            api_response = api_call("v3/audiobooks/"+audiobookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        Content audiobook = gson.fromJson(api_response, Content.class);

        return audiobook;

    }

    /**
     * Performs a GET against the API root plus the given relative path with the API key header, and
     * returns the shared result, which is null if the call fails.
     */
    private String api_call(String service) throws JSONException {

        DefaultHttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            // No separator is added, so the path lands right after apiUrl's trailing slash.
            HttpGet httpGet = new HttpGet(apiUrl + service);
            httpGet.addHeader("Api-Key", API_KEY);
            httpGet.addHeader("content-type", "application/json");
            HttpResponse response = httpClient.execute(httpGet);
            result = EntityUtils.toString(response.getEntity());

            Log.v("respuesta", result);

        } catch (Exception e) {
            Log.e(QuanerelApiClient.class.getName(), "Error al loguear con Quanerel", e);
            result = null;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return result;
    }


}
