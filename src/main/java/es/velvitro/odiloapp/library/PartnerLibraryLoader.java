/*
 * Fetches partner libraries over HTTP on a background thread and groups them by the code of the
 * library they belong to. doInBackground takes the URL as its only argument and calls parse only
 * on a 200 status. The map is replaced only after the whole array parses, so a non-200 status or
 * any error yields an empty map, never null.
 */
package es.velvitro.odiloapp.library;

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

public class PartnerLibraryLoader extends AsyncTask<String, Void, Map<String, List<Library>>> {

    private static final String PARTNER_OF = "partnerOf";
    private static final String TAG = PartnerLibraryLoader.class.getName();

    @Override
    protected Map<String, List<Library>> doInBackground(String... args) {
        Map<String, List<Library>> libraries = new HashMap<>();
        try{
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(args[0]);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                libraries = parse(response);
            }
        } catch(Exception e){
            Log.e(TAG, "Error al recuperar las bibliotecas", e);
        }
        return libraries;
    }

    private Map<String, List<Library>> parse(HttpResponse response) throws IOException, JSONException {
        String json = EntityUtils.toString(response.getEntity());
        JSONArray jarray = new JSONArray(json);
        Map<String, List<Library>> libraries = new HashMap<>();
        for (int i = 0; i < jarray.length(); i++) {
            JSONObject object = jarray.getJSONObject(i);
            // getString throws when "partnerOf" is missing, which aborts the whole parse;
            // doInBackground then returns an empty map, not the entries read so far.
            String main = object.getString(PARTNER_OF);
            Library partner = Library.createFromJson(object);
            // Groups partners under their main library's code: entries with partnerOf "A", "A",
            // "B" give {"A": [p1, p2], "B": [p3]}.
            if(libraries.get(main) == null){
                libraries.put(main, new ArrayList<Library>());
            }
            libraries.get(main).add(partner);
        }
        return libraries;
    }
}
