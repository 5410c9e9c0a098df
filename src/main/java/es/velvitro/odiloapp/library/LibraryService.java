/*
 * Builds the list of libraries the app offers and attaches each one's partner libraries. The
 * constructor reads ids, URLs and API endpoints from string resources. load either fetches
 * libraries from the API, when no fixed library URL is configured, or uses the single configured
 * library; it then fetches the partner map and assigns partners by library code. load waits on
 * each AsyncTask with get(), blocking the calling thread, and since an AsyncTask runs only once, a
 * second load with the same loaders throws and falls into the catch.
 */
package es.velvitro.odiloapp.library;

import android.content.Context;
import android.util.Log;

import es.velvitro.odiloapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LibraryService {

    private final String appId;
    private final String libraryId;
    private final String libraryName;
    private final String libraryUrl;
    private final String librariesAPI;
    private final String partnerLibrariesAPI;
    private LibrariesLoader librariesLoader;
    private PartnerLibraryLoader partnerLibraryLoader;
    private List<Library> libraries;

    public LibraryService(Context context, LibrariesLoader librariesLoader, PartnerLibraryLoader partnerLibraryLoader){
        this.librariesLoader=librariesLoader;
        this.partnerLibraryLoader=partnerLibraryLoader;
        appId = context.getString(R.string.app_id);
        libraryId = context.getString(R.string.libraryId);
        libraryName = context.getString(R.string.libraryName);
        libraryUrl = context.getString(R.string.libraryUrl);
        librariesAPI = context.getString(R.string.librariesAPI);
        partnerLibrariesAPI = context.getString(R.string.partnerlibrariesAPI);
        libraries = new ArrayList<>();
    }

    public void load() {
        try {
            if(StringUtils.isEmpty(libraryUrl)){
                libraries = librariesLoader.execute(librariesAPI, appId).get();
            } else {
                // On the first load libraries is still empty, so defaultLibrary builds one from
                // the configured name, URL and id.
                libraries.add(defaultLibrary());
            }
            Map<String, List<Library>> partners = partnerLibraryLoader.execute(partnerLibrariesAPI).get();
            for (Library library : libraries) {
                // The partner map is keyed by each partner's "partnerOf" value; a library with
                // code "A" gets the list stored under "A", or an empty list if none.
                List<Library> partnerlibraries = partners.get(library.getCode());
                if(partnerlibraries == null){
                    partnerlibraries = new ArrayList<>();
                }
                library.setPartners(partnerlibraries);
            }

        } catch (Exception e){
            // Any failure, including a partner fetch that throws after libraries were loaded,
            // discards everything and leaves an empty list.
            libraries = new ArrayList<>();
            Log.e("", "No se han podido recuperar las librerias", e);
        }
    }

    public Library defaultLibrary(){
        Library library;
        if(libraries.isEmpty()){
            List<String> appsId = new ArrayList<>();
            appsId.add(appId);
            library = new Library(libraryName, libraryUrl, libraryId, appsId);
        } else {
            library = libraries.get(0);
        }
        return library;
    }

    public Library getCurrentLibrary(String currentLibraryUrl) {
        // Falls back to the first library when no URL matches; with an empty list this get(0)
        // throws IndexOutOfBoundsException.
        Library library = libraries.get(0);
        for (Library lib : libraries) {
            if(lib.getUrl().equals(currentLibraryUrl)){
                library = lib;
                break;
            }
        }
        return library;
    }

    public List<Library> getLibraries() {
        return libraries;
    }
}
