/*
 * Declares the player calls for listening position and cue bookmarks, on relative media paths.
 * They use the same paths as MediaService, but with ListeningPosition and MediaPositionRequest
 * types.
 */
package velvitro.reader.data.services

import pj.Bookmark
import pj.BookmarkRequest
import pj.ListeningPosition
import pj.MediaPositionRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface NubePlayerService {

    @GET("media/{mediaId}/position")
    suspend fun getLastListening(
        @Path("mediaId") mediaId: String,
        @Query("userId") userId: String): ListeningPosition

    /**
     * Unlike MediaService.postLastMedia, this sends no userId query; only the body goes with the
     * media id.
     */
    @POST("media/{mediaId}/position")
    suspend fun postLastListening(
        @Path("mediaId") mediaId: String,
        @Body position: ListeningPosition): ListeningPosition

    @POST("media/{mediaId}/cue")
    suspend fun postBookmark(
        @Path("mediaId") mediaId: String,
        @Body body: BookmarkRequest): Bookmark

    /**
     * Replaces the position found by positionId, sending a MediaPositionRequest and receiving a
     * ListeningPosition.
     */
    @PUT("media/{mediaId}/position/{positionId}")
    suspend fun putLastMedia(
        @Path("mediaId") mediaId: String,
        @Path("positionId") positionId: String,
        @Body body: MediaPositionRequest): ListeningPosition

    /**
     * Deletes a bookmark by a POST to its own path, as MediaService does.
     */
    @POST("media/{mediaId}/cue/{bookmarkId}")
    suspend fun deleteBookmark(
        @Path("mediaId") mediaId: String,
        @Path("bookmarkId") bookmarkId: String): Bookmark
}
