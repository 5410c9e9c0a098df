/*
 * Declares the calls for loans: record information, a patron's checkouts, stream information for
 * each media format, returns and new checkouts. The stream calls fix the format in the path's
 * query string and return lists of Stream. Checkout requests post url-encoded fields and require
 * an OAuth-Token header.
 */
package velvitro.reader.data.services

import ck.Stream
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import pj.Checkout
import com.google.gson.JsonObject

interface LibraryService {

    @GET("/opac/api/v2/records/{recordId}")
    suspend fun getLoanInformation(@Path("recordId") recordId: String): Any

    @GET("/opac/api/v2/patrons/{userId}/checkouts")
    suspend fun getLoanByRecordId(
        @Path("userId") userId: String,
        @Query("recordId") recordId: String): List<Checkout>

    /**
     * Uses the same path as LibraryNetworkService.getLoanByCheckoutId, but parses the reply as a
     * Checkout instead of a Loan.
     */
    @GET("/opac/api/v2/checkouts/{checkoutId}")
    suspend fun getFilterLoan(
        @Path("checkoutId") checkoutId: String,
        @Query("patronId") patronId: String, ): Checkout


    /**
     * Sends the patron id twice: once in the path and again as the patronId query parameter.
     */
    @GET("/opac/api/v2/patrons/{userId}/checkouts")
    suspend fun getActiveLoans(
        @Path("userId") userId: String,
        @Query("patronId") patronId: String): List<Checkout>

    /**
     * The caller's url gives the full address, and format, redirect and extractUrl are added as
     * query parameters. The reply is parsed as a raw JsonObject.
     */
    @GET
    suspend fun getHTMLFiles(
        @Url url: String,
        @Query("format") format: String,
        @Query("redirect") redirect: String,
        @Query("extractUrl") extractUrl: String): JsonObject

    @GET("/opac/api/v2/records/{recordId}/info?format=IMAGE")
    suspend fun getLoanStreamImage(@Path("recordId") recordId: String): List<Stream>


    /**
     * The rssRhId query is added after the fixed format parameter; the video call below works the
     * same way.
     */
    @GET("/opac/api/v2/records/{recordId}/info?format=AUDIO_OCS")
    suspend fun getLoanStreamAudio(@Path("recordId") recordId: String, @Query("rssRhId") rssRhId: String): List<Stream>

    @GET("/opac/api/v2/records/{recordId}/info?format=VIDEO_OCS")
    suspend fun getLoanStreamVideo(@Path("recordId") recordId: String, @Query("rssRhId") rssRhId: String): List<Stream>


    /**
     * The checkout id is an Int in the path, and the patronId goes in the form body.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/checkouts/{checkoutId}/return")
    suspend fun postReturnCheckout(
        @Path("checkoutId") checkoutId: Int,
        @Field("patronId") patronId: String): Checkout

    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/checkout")
    suspend fun requestCheckout(
        @Path("recordId") recordId: String,
        @Field("issueDate") issueDate: String,
        @Field("patronId") patronId: String,
        @Field("from") from: String,
        @Header("OAuth-Token") oAuthToken: String): Checkout

    /**
     * Works like requestCheckout, but for one item addressed by rhid in the path.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/items/{rhid}/checkout")
    suspend fun requestCheckoutRss(
        @Path("recordId") recordId: String,
        @Path("rhid") rhid: String,
        @Field("issueDate") issueDate: String,
        @Field("patronId") patronId: String,
        @Field("from") from: String,
        @Header("OAuth-Token") oAuthToken: String): Checkout
}
