/*
 * Declares the book club calls. The three login variants share one path and return the raw
 * Response, so callers read the status, headers or body themselves. The configuration and
 * experiences calls are parsed into typed objects.
 */
package velvitro.reader.data.services

import jk.BookClubConfiguration
import jk.BookClubExperience
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface BookClubService {

    @GET("/opac/api/v2/login/bookclub")
    suspend fun getBookClubUrl(@Query("patronId") userId: String): Response<ResponseBody>

    /**
     * This overload adds a clubId query parameter to the same login request.
     */
    @GET("/opac/api/v2/login/bookclub")
    suspend fun getBookClubUrl(
        @Query("patronId") userId: String,
        @Query("clubId") clubId: String
    ): Response<ResponseBody>

    @GET("/opac/api/v2/login/bookclub")
    suspend fun getSectionUrl(
        @Query("section") section: String,
        @Query("patronId") userId: String
    ): Response<ResponseBody>

    @GET("/opac/api/v2/ole-configuration")
    suspend fun getConfigurationBookClub(@Query("patronId") userId: String): BookClubConfiguration

    @GET("/opac/api/v2/patrons/{patronID}/experiences")
    suspend fun getBookClubCarousel(@Path("patronID") userId: String): List<BookClubExperience>

}
