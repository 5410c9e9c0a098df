/*
 * Retrofit calls to the listening API: fetch an upload key for a session, and post an event bundle
 * with that key in a header.
 */
package com.quanerel.audioengine.listening;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ListeningService {
    @GET(value = "keys")
    Call<ListeningKey> getListeningKey(@Query("session_key") String sessionId);

    @POST(value = "events")
    Call<ListeningUploadResponse> uploadEvents(@Header("DAILYPLANET-KEY") String key, @Body ListenedEventsBundle eventBundle);
}
