/*
 * Declares the calls for media cue bookmarks and playback positions, on paths relative to the base
 * URL. A position is read or created with GET or POST by media id. Replacing it with PUT needs its
 * positionId as well.
 */
package velvitro.reader.data.services

import pj.Bookmark
import pj.BookmarkRequest
import pj.MediaPosition
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface MediaService {

    @GET("media/{mediaId}/cue")
    suspend fun getBookmarkMedia(
        @Path("mediaId") mediaId: String,
        @Query("userId") userId: String
    ): List<Bookmark>

    /**
     * Removal is a POST to the bookmark's own path, not an HTTP DELETE.
     */
    @POST("media/{mediaId}/cue/{bookmarkId}")
    suspend fun deleteBookmarkMedia(
        @Path("mediaId") mediaId: String,
        @Path("bookmarkId") bookmarkId: String
    ): Bookmark


    @POST("media/{mediaId}/cue")
    suspend fun postBookmarkMedia(
        @Path("mediaId") mediaId: String,
        @Body bookmark: BookmarkRequest
    ): Bookmark

    /**
     * The userId query selects whose position is returned for the media.
     */
    @GET("media/{mediaId}/position")
    suspend fun getLastMedia(
        @Path("mediaId") mediaId: String,
        @Query("userId") userId: String
    ): MediaPosition

    /**
     * Sends userId as a query parameter next to the position body.
     */
    @POST("media/{mediaId}/position")
    suspend fun postLastMedia(
        @Path("mediaId") mediaId: String,
        @Query("userId") userId: String,
        @Body position: MediaPosition
    ): MediaPosition

    /**
     * Addresses the stored position by positionId and sends the full position as the body.
     */
    @PUT("media/{mediaId}/position/{positionId}")
    suspend fun putLastMedia(
        @Path("mediaId") mediaId: String,
        @Path("positionId") positionId: String,
        @Body position: MediaPosition
    ): MediaPosition
}
