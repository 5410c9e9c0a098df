/*
 * Declares the calls over a patron's reading history: the paged listing, one item's detail, hiding
 * one or all items, progress, consumption time, a report export and a signed certificate link. The
 * export and certificate calls return raw Response bodies, so callers read the bytes or text
 * themselves. The other calls are parsed into typed results.
 */
package velvitro.reader.data.services

import okhttp3.ResponseBody
import pf.StatusResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import sj.ConsumptionItem
import sj.ProgressItem
import sj.UserHistoryItem
import sj.UserHistoryPage
import com.google.gson.JsonArray

interface HistoryService {
    /**
     * The extension query goes with the patron path, and the report comes back unparsed.
     */
    @GET("/opac/api/v2/patrons/{patronId}/user-history/generate-report")
    suspend fun exportHistory(
        @Path("patronId") patronId: String,
        @Query(value = "extension") extension: String
    ): Response<ResponseBody>

    @PUT("/opac/api/v2/user-history/hide-item")
    suspend fun putHideItem(
        @Query("recordId") recordId: String,
        @Query("type") type: String
    ): StatusResponse


    /**
     * Retrofit leaves a null parentRecordId out of the query string.
     */
    @GET("/opac/api/v2/user-history/item")
    suspend fun getUserItemHistory(
        @Query("recordId") recordId: String,
        @Query("type") type: String,
        @Query("parentRecordId") parentRecordId: String?
    ): UserHistoryItem


    @PUT("/opac/api/v2/user-history/hide-all")
    suspend fun putHideAllItems(): StatusResponse


    /**
     * The listing pages by page and size, and the result is a typed page object.
     */
    @GET("/opac/api/v2/user-history")
    suspend fun getUserHistoryList(
        @Query("page") page: Int,
        @Query("size") size: Int
    ): UserHistoryPage

    @GET("/opac/api/v2/user-history/progress")
    suspend fun getProgress(
        @Query("page") page: Int,
        @Query("size") size: Int
    ): List<ProgressItem>

    /**
     * Sends the given path as a query value and returns the raw response for the caller to read.
     */
    @GET("/opac/api/v2/records/certificate-signed-url")
    suspend fun getCertificateSigned(
        @Query("path") path: String
    ): Response<ResponseBody>

    /**
     * Despite its name, this is a POST that sends the JsonArray body with a start query value.
     * Retrofit rejects a null patronId, because it fills the path.
     */
    @POST("/opac/api/v2/patrons/{patronId}/new-consumption-time")
    suspend fun getConsumptionTime(
        @Path("patronId") patronId: String?,
        @Query("start") start: Long,
        @Body request: JsonArray
    ): List<ConsumptionItem>
}
