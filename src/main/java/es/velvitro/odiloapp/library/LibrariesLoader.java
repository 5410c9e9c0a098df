/*
 * Fetches a JSON array of libraries over HTTP on a background thread and keeps only those whose
 * app id list contains the requested id. doInBackground builds the GET and hands the response to
 * getLibraries only on a 200 status. The result list is replaced only after parsing succeeds, so a
 * non-200 status or any exception yields an empty list, never null.
 */
package es.velvitro.odiloapp.library;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the libraries available for the given app id.
 */
public class LibrariesLoader extends AsyncTask<String, Void, List<Library>> {

    private static final String TAG = LibrariesLoader.class.getName();

    @Override
    protected List<Library> doInBackground(String... args) {
        // The URL is expected at index 0 and the app id at index 1; this read sits outside the
        // try, so fewer than two arguments fails the task instead of returning an empty list.
        String appId = args[1];
        List<Library> libraries = new ArrayList<>();
        try{
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(args[0]);
            httpGet.addHeader("Content-type","application/json");
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                libraries = getLibraries(response, appId);
            }
        } catch(Exception e){
            Log.e(TAG, "Error al recuperar las bibliotecas", e);
        }
        return libraries;
    }

    private List<Library> getLibraries(HttpResponse response, String appId) throws IOException, JSONException {
        String json = EntityUtils.toString(response.getEntity());
        JSONArray jarray = new JSONArray(json);
        List<Library> libraries = new ArrayList<>();
        for (int i = 0; i < jarray.length(); i++) {
            JSONObject jobject = jarray.getJSONObject(i);
            Library library = Library.createFromJson(jobject);
            // Matching uses String equality on each entry, so a library whose JSON had no appsId
            // array (an empty list) is always dropped.
            if (library.getAppsId().contains(appId)) {
                libraries.add(library);
            }
        }
        return libraries;
    }

}
