/*
 * Declares the calls for a patron's favorites. Deleting one favorite and deleting all of them
 * share one DELETE path; they differ only by the resourceId query, and both return a list of
 * favorites. A paged listing uses offset and limit.
 */
package velvitro.reader.data.services

import pj.Favorite
import pj.FavoritesPage
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface FavoriteService {

    @DELETE("/opac/api/v2/patrons/{userId}/favorites")
    suspend fun deleteFavorite(
        @Path("userId") userId: String,
        @Query("resourceId") resourceId: String
    ): List<Favorite>


    @DELETE("/opac/api/v2/patrons/{patronId}/favorites")
    suspend fun deleteAllFavorites(@Path("patronId") patronId: String): List<Favorite>


    /**
     * The path already holds showExperiences=true, and Retrofit adds resourceId after it.
     */
    @GET("/opac/api/v2/patrons/{userId}/favorites?showExperiences=true")
    suspend fun getFavorite(
        @Path("userId") userId: String,
        @Query("resourceId") resourceId: String
    ): List<Favorite>


    @GET("/opac/api/v2/patrons/{patronId}/paginated-favorites")
    suspend fun getFavorites(
        @Path("patronId") patronId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): FavoritesPage

    /**
     * Sends every entry of the map as a url-encoded form field, so the caller chooses the field
     * names.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/patrons/{userId}/favorites")
    suspend fun setFavorite(
        @Path("userId") userId: String,
        @FieldMap fields: Map<String, String>
    ): Favorite

}
