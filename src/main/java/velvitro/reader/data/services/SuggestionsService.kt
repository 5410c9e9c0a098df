/*
 * Purchase suggestions per patron: list, create and delete them, and check whether an ISBN is
 * available or a record has been suggested. Both checks are answered as string-keyed maps.
 */
package velvitro.reader.data.services

import wj.Suggestion

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SuggestionsService {

    /**
     * Same URL as RetrofitService.getPurchaseSuggestions. The delete below takes a String id,
     * whereas that service's delete takes an Int.
     */
    @GET("/opac/api/v2/patrons/{userId}/suggestions")
    suspend fun getPurchaseSuggestions(@Path("userId") patronId: String): List<Suggestion>?

    @POST("/opac/api/v2/patrons/{userId}/suggestions")
    suspend fun postSuggestion(@Path("userId") patronId: String, @Body paramsList: Suggestion?): Suggestion?

    @DELETE("/opac/api/v2/patrons/{userId}/suggestions/{id}")
    suspend fun deletePurchaseSuggestion(@Path("userId") patronId: String, @Path("id") id: String): Suggestion?

    @GET("/opac/api/v2/suggestions/check")
    suspend fun getIsIsbnAvailable(@Query("isbn") isbn: String): HashMap<String, Boolean>?

    @GET("/opac/api/v2/suggestions")
    suspend fun getRecordHasBeenSuggested(@Query("recordId") recordId: String?): HashMap<String, Int>?
}
