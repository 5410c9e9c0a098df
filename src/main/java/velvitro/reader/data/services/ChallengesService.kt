/*
 * Declares the calls for reading challenges in three groups: patron-scoped challenges under the
 * patrons path, admin-defined active and history lists, and personal daily and monthly goals.
 * Personal goals are created with POST, changed with PUT and removed with DELETE; POST and PUT
 * send a small map body and return the typed goal. The delete calls wrap StatusResponse in a
 * Response so callers can check the HTTP status. The patron-scoped add and list calls return
 * untyped Any.
 */
package velvitro.reader.data.services

import pf.StatusResponse
import pj.NewChallenge
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import zj.ActiveChallenges
import zj.ChallengeHistory
import zj.DailyChallenge
import zj.MonthlyChallenge
import zj.PersonalChallenges

interface ChallengesService {
    @POST("/opac/api/v2/patrons/{patronID}/challenges")
    suspend fun postAddChallenge(
        @Path("patronID") patronID: String,
        @Body postAddChallenge: NewChallenge
    ): Any

    @GET("/opac/api/v2/patrons/{patronID}/challenges")
    suspend fun getChallenges(@Path("patronID") patronID: String): Any


    @GET("/opac/api/v2/challenges/admin-defined/active")
    suspend fun getActiveChallenges(): ActiveChallenges

    /**
     * Both paging parameters are nullable, and Retrofit leaves a null query parameter out of the
     * URL, so either one can be left out of the request.
     */
    @GET("/opac/api/v2/challenges/admin-defined/history")
    suspend fun getHistoryChallenges(
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): ChallengeHistory

    @GET("/opac/api/v2/challenges/personal/active")
    suspend fun getPersonalChallenges(): PersonalChallenges

    @PUT("/opac/api/v2/challenges/personal/daily")
    suspend fun putDailyChallenges(@Body dailyGoal: Map<String, Int>): DailyChallenge

    @POST("/opac/api/v2/challenges/personal/daily")
    suspend fun postDailyChallenges(@Body dailyGoal: Map<String, Int>): DailyChallenge

    @PUT("/opac/api/v2/challenges/personal/monthly")
    suspend fun putMonthChallenges(@Body monthlyGoal: Map<String, Int>): MonthlyChallenge

    @POST("/opac/api/v2/challenges/personal/monthly")
    suspend fun postMonthChallenges(@Body monthlyGoal: Map<String, Int>): MonthlyChallenge

    @DELETE("/opac/api/v2/challenges/personal/daily")
    suspend fun deleteDailyChallenge(): Response<StatusResponse>

    @DELETE("/opac/api/v2/challenges/personal/monthly")
    suspend fun deleteMonthlyChallenge(): Response<StatusResponse>

    /**
     * One patron's challenges, under the patron's challenges path.
     */
    @GET("/opac/api/v2/patrons/{patronID}/challenges/active")
    suspend fun getActiveChallenges(@Path("patronID") patronID: String): ActiveChallenges

    /**
     * Takes its query parameters as a map, and each entry becomes one URL parameter. The
     * admin-defined history call instead has fixed page and pageSize parameters.
     */
    @GET("/opac/api/v2/patrons/{patronID}/challenges/history")
    suspend fun getHistoryChallenges(
        @Path("patronID") patronID: String,
        @QueryMap query: Map<String, String>
    ): ChallengeHistory

    /**
     * The challenge id is an Int here and goes into the path as its decimal text.
     */
    @DELETE("/opac/api/v2/patrons/{patronID}/challenges/{challengeId}")
    suspend fun deleteChallenge(
        @Path("patronID") patronID: String,
        @Path("challengeId") challengeId: Int
    ): Response<StatusResponse>

}
