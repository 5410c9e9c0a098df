/*
 * Declares the calls for holds: waiting time, a patron's paged holds, cancelling, and placing
 * holds on a record or on one item of a record. The three requestHold overloads post to the same
 * path. They differ in how they supply the form fields and the OAuth-Token header.
 */
package velvitro.reader.data.services

import pj.Hold
import pj.HoldRequest
import pj.HoldWaitingTime
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface HoldService {

    @GET("/opac/api/v2/holds/{recordId}/waiting-time")
    suspend fun getWaitingTimeHolds(@Path("recordId") recordId: String): HoldWaitingTime

    /**
     * Offset and limit are nullable, and a null value is left out of the query.
     */
    @GET("/opac/api/v2/patrons/{userId}/holds")
    suspend fun getHolds(
        @Path("userId") userId: String,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?
    ): List<Hold>


    /**
     * Sends each form field separately. The token is non-null, so this overload always sets the
     * header.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/hold")
    suspend fun requestHold(
        @Header("OAuth-Token") oAuthToken: String,
        @Path("recordId") record: String,
        @Field("patronId") patronId: String,
        @Field("from") source: String,
        @Field("issueDate") issueDate: String
    ): HoldRequest

    /**
     * The same request with its form fields (patronId, from, an optional issueDate) in a map; the
     * token header is left out when there is no token.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/hold")
    suspend fun requestHold(
        @Path("recordId") record: String,
        @FieldMap fields: Map<String, String>
    ): HoldRequest

    /**
     * A null token leaves out the OAuth-Token header; the form fields come from the map.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/hold")
    suspend fun requestHold(
        @Header("OAuth-Token") oAuthToken: String?,
        @Path("recordId") record: String,
        @FieldMap fields: Map<String, String>
    ): HoldRequest


    /**
     * Places a hold on one item, addressed by rhid under the record. The token defaults to null,
     * which leaves the header out.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/hold/items/{rhid}")
    suspend fun requestHoldRSS(
        @Path("recordId") recordId: String,
        @Path("rhid") rhid: String,
        @Field("patronId") patronId: String,
        @Field("from") from: String,
        @Header("OAuth-Token") oAuthToken: String? = null
    ): Hold


    @POST("/opac/api/v2/holds/{holdId}/cancel")
    suspend fun cancelHold(@Path("holdId") holdId: String): Hold

}
