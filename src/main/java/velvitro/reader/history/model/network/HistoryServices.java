/*
 * Declares the Retrofit endpoints for a patron's checkout history: a paged fetch of the history
 * list and a call that hides one checkout. Each returns an RxJava Observable, and nothing is sent
 * until something subscribes to it.
 */
package velvitro.reader.history.model.network;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import velvitro.reader.history.model.network.response.HistoryItem;
import rx.Observable;

/**
 * Network services for the checkout history.
 */
public interface HistoryServices {

  /**
   * limit and offset are sent as query strings, so the caller formats the page size and start
   * position as text.
   */
  @GET("/opac/api/v2/patrons/{userId}/checkouts/history")
  Observable<List<HistoryItem>> getHistoryList(
          @Path("userId") String userId, @Query("limit") String limit, @Query("offset") String offset);

  /**
   * The Java parameter userId fills the patronId path segment, because Retrofit matches by the
   * annotation value, not by the parameter name.
   */
  @PUT("/opac/api/v2/patrons/{patronId}/checkouts/{checkoutId}/hide")
  Observable<HistoryItem> putHideHistory(@Path("patronId") String userId, @Path("checkoutId") String checkoutId);

}
