/*
 * Declares the REST endpoints as Retrofit interface methods that return RxJava Observables of
 * Response wrappers, giving callers the HTTP response along with the parsed body. Paths are
 * relative to the base URL of the Retrofit instance that implements this interface. Content
 * lookups come in two forms: global audiobooks paths and account-scoped paths under
 * accounts/{accountId}.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.model.Account;
import com.quanerel.audioengine.model.AudioKey;
import com.quanerel.audioengine.model.Checkout;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.Playlist;

import java.util.List;

import retrofit.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

/**
 * Contains the Retrofit REST service endpoint declarations used to retrieve
 * data from the AudioEngine service.
 *
 */
public interface AudioEngineService
{
    @POST("checkouts")
    Observable<Response<Checkout>> checkout(@Body Checkout checkout);

    /**
     * Checkin uses PUT on the checkout's own path and sends no body; only the id in the path says
     * which checkout is meant.
     */
    @PUT("checkouts/{checkoutId}")
    Observable<Response<Checkout>> checkin(@Path("checkoutId") String checkoutId);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null match sends no filter.
     */
    @GET("checkouts")
    Observable<Response<List<Checkout>>> checkouts(@Query("match") String match);

    @GET("accounts/{accountId}")
    Observable<Response<Account>> account(@Path("accountId") String accountId);

    @GET("audioKey")
    Observable<Response<AudioKey>> audioKey();

    /**
     * ContentEngine passes the Gson JSON of its match map here, or null when the map is null.
     */
    @GET("audiobooks")
    Observable<Response<List<Content>>> contentList(@Query("page") Integer page, @Query("page_size") Integer pageSize,
                                                    @Query("match") String match);

    /**
     * AccountEngine always passes a null match, so account-scoped list requests carry only page
     * and page_size.
     */
    @GET("accounts/{accountId}/audiobooks")
    Observable<Response<List<Content>>> contentList(@Path("accountId") String accountId,
                                                    @Query("page") Integer page,
                                                    @Query("page_size") Integer pageSize,
                                                    @Query("match") String match);

    @GET("audiobooks/{contentId}")
    Observable<Response<Content>> content(@Path("contentId") String contentId);

    @GET("accounts/{accountId}/audiobooks/{contentId}")
    Observable<Response<Content>> content(@Path("accountId") String accountId, @Path("contentId") String contentId);

    /**
     * chunkSize is a primitive int, so chunk_size is sent on every call; the String query values
     * are left out when null.
     */
    @GET("playlist/{audiobookId}")
    Observable<Response<Playlist>> playlist(@Path("audiobookId") String audiobookId,
                                            @Query("account_id") String accountId,
                                            @Query("checkout_id") String checkoutId,
                                            @Query("encryption") String encryption,
                                            @Query("chunk_size") int chunkSize);
}
