/*
 * Declares the catalogue record calls: metadata, physical info, previews, per-item (rhid) data and
 * availability, ratings, recommendations, comments and author following. Fixed query parameters
 * written into the path strings are sent together with any @Query arguments. A null @Query or
 * @Field argument is simply left out of the request. A null @Path argument makes Retrofit throw
 * before the request is built, so the many nullable ids here still need a value at call time.
 */
package velvitro.reader.data.services

import dk.PhysicalInfo
import dk.Preview
import dk.Ratings
import dk.Record
import dk.Recommendation
import dk.Review
import dk.RssRecord

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import sj.Availability

interface RecordService {
    /**********************************************
    **                 records                 **
    **********************************************/

    @GET("/opac/api/v2/records/{recordId}?enableMetadata=true")
    suspend fun getRecord(@Path("recordId") genericResourceId: String): Record

    /**
     * Because format=PHYSICAL is fixed in the path, this call always asks the info endpoint for
     * the physical format.
     */
    @GET("/opac/api/v2/records/{recordId}/info?format=PHYSICAL")
    suspend fun getPhysicalInfo(@Path("recordId") recordId: String): PhysicalInfo

    /**
     * The modeId argument fills the recordId placeholder. The issueDate, from and rhId arguments
     * are non-null, so all three are always sent as query parameters.
     */
    @GET("/opac/api/v2/records/{recordId}/preview")
    suspend fun getPreview(
        @Path("recordId") modeId: String,
        @Query("issueDate") issueDate: String,
        @Query("from") from: String,
        @Query("rhId") rhId: String
    ): Preview

    /**
     * Both recordId and rhid are path segments, so a null rhid makes Retrofit throw rather than
     * produce a shorter URL.
     */
    @GET("/opac/api/v2/records/{recordId}/item/{rhid}")
    suspend fun getRSS(@Path("recordId") recordId: String, @Path("rhid") rhid: String?): RssRecord?

    @GET("/opac/api/v2/records/{recordId}/items/{rhid}/availability")
    @Headers("CONNECT_TIMEOUT:50000", "READ_TIMEOUT:40000", "WRITE_TIMEOUT:40000")
    suspend fun getRecordRSSAvailability(@Path("recordId") recordId: String, @Path("rhid") rhid: String?, @Query("patronId") patronId: String?): Availability

    @GET("/opac/api/v2/records/{recordId}/availability")
    @Headers("CONNECT_TIMEOUT:50000", "READ_TIMEOUT:40000", "WRITE_TIMEOUT:40000")
    suspend fun getRecordAvailability(@Path("recordId") recordId: String, @Query("patronId") patronId: String?, @Query("issueDate") issueDate: String?): Availability

    /**********************************************
                total_ranking
     **********************************************/
    @GET("/opac/api/v2/records/{recordId}/ratings")
    suspend fun getRecordRatings(@Path("recordId") recordId: String?, @Query("isbn") isbn: String?, @Query("userId") userId: String?): Ratings

    /**
     * userId and rate go in the form body, while isbn goes in the query. Because rate is an Int it
     * is always sent, whereas a null userId field is skipped.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/ratings")
    suspend fun postRate(@Path("recordId") recordId: String?, @Field("userId") userId: String?, @Field("rate") rate: Int, @Query("isbn") isbn: String?): Ratings

    /**********************************************
               Recommendations
      **********************************************/
    @GET("/opac/api/v2/patrons/{userId}/recommendations")
    suspend fun getUserRecommendations(@Path("userId") userId: String?, @Query("recordId") recordId: String?): List<Recommendation>

    /**
     * The fixed showExperiences=true and type=RELATED_ITEMS parameters are sent on every call.
     * Only the record id varies.
     */
    @GET("/opac/api/v2/records/{recordId}/recommendations?showExperiences=true&type=RELATED_ITEMS")
    suspend fun getSimilarRecommendations(@Path("recordId") recordId: String?): List<Recommendation>

    /**********************************************
              Comments and reviews
    **********************************************/
    @GET("/opac/api/v2/records/{recordId}/comments")
    suspend fun getRecordReviews(@Path("recordId") recordId: String?): List<Review>

    /**
     * The explicit Content-Type header declares the form body as UTF-8. A null userId or comment
     * is left out of the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/comments")
    @Headers("Content-Type: application/x-www-form-urlencoded;charset=UTF-8")
    suspend fun postReview(@Path("recordId") recordId: String?, @Field("userId") userId: String?, @Field("comment") comment: String?): Review

    /**
     * The comment path has no record segment, so deleting needs only the comment id.
     */
    @DELETE("/opac/api/v2/records/comments/{commentID}")
    suspend fun deleteReview(@Path("commentID") commentId: String?): Review

    /**
     * The record and comment ids both go in the path. like is sent as a string form field, not a
     * boolean.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/comments/{commentID}/vote")
    suspend fun voteReview(@Path("recordId") recordId: String?, @Path("commentID") commentId: String?, @Field("userId") userId: String?, @Field("like") like: String?): Review

    /**********************************************
                    following_authors
     **********************************************/
    @FormUrlEncoded
    @POST("/opac/api/v2/patrons/{patronsId}/authors/follow")
    suspend fun postFollowAuthor(@Path("patronsId") patronsId: String?, @Field("author") authorName: String?): Any

    /**
     * This call sends the same author form field as following but to the unfollow path, and it is
     * declared to return a list rather than Any.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/patrons/{patronsId}/authors/unfollow")
    suspend fun postUnfollowAuthor(@Path("patronsId") patronsId: String?, @Field("author") authorName: String?): List<Any>
}
