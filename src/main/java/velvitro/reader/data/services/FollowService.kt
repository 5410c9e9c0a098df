/*
 * Declares the calls that let a patron follow and unfollow user lists and authors. The follow and
 * unfollow calls send url-encoded form fields. The unfollow-all calls send no body and return
 * lists. Followed lists are paged by offset and limit, while followed authors come back as one
 * list.
 */
package velvitro.reader.data.services

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import rj.FollowedAuthor
import rj.FollowedUserList
import rj.UserListFollow

interface FollowService {

    /**
     * Pages through followed lists by offset and limit, with both values required.
     */
    @GET("/opac/api/v2/patrons/{patronId}/lists/followed")
    suspend fun getFollowedUserList(
        @Path("patronId") patronId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): FollowedUserList

    /**
     * Sends listId in a url-encoded form body as the decimal text of the Int.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/patrons/{patronId}/lists/follow")
    suspend fun postFollowUserList(
        @Path("patronId") patron: String,
        @Field("listId") id: Int,
    ): UserListFollow

    @FormUrlEncoded
    @POST("/opac/api/v2/patrons/{patronId}/lists/unfollow")
    suspend fun postUnFollowUserList(
        @Path("patronId") patron: String,
        @Field("listId") id: Int
    ): UserListFollow

    /**
     * A POST with no body: the path alone names the action for the patron.
     */
    @POST("/opac/api/v2/patrons/{patronId}/lists/unfollow-all")
    suspend fun postUnFollowAllUserList(
        @Path("patronId") patron: String,
    ): List<UserListFollow>

    @GET("/opac/api/v2/patrons/{patronId}/authors/followed")
    suspend fun getFollowedAuthors(
        @Path("patronId") patronId: String,
    ): List<FollowedAuthor>

    @FormUrlEncoded
    @POST("/opac/api/v2/patrons/{patronId}/authors/follow")
    suspend fun postFollowAuthor(
        @Path("patronId") patron: String,
        @Field("author") id: String,
    ): FollowedAuthor

    /**
     * Unfollows several authors at once. Retrofit repeats the author field once for each element
     * of the list.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/patrons/{patronId}/authors/unfollow")
    suspend fun postUnFollowAuthor(
        @Path("patronId") patron: String,
        @Field("author") id: List<String>
    ): List<FollowedAuthor>

    @POST("/opac/api/v2/patrons/{patronId}/authors/unfollow-all")
    suspend fun postUnFollowAllAuthors(
        @Path("patronId") patron: String,
    ): List<FollowedAuthor>


}
