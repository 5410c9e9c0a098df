/*
 * Declares a Retrofit GET endpoint that fetches one library's parameters by its id, as an
 * Observable.
 */
package velvitro.reader.main.model.network;

import velvitro.reader.main.model.network.data.LibraryParams;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface LibraryParamsNetworkService {

    @GET("/params/{libraryId}")
    Observable<LibraryParams> getParamsLibraries(@Path("libraryId") String libraryId);


}
