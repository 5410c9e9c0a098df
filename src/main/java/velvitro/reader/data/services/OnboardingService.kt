package velvitro.reader.data.services

import pf.StatusResponse
import pj.OnboardingResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The skip POST returns a Response so callers can check the HTTP status.
 */
interface OnboardingService {

    @GET("/opac/api/v2/patrons/{userId}/responses")
    suspend fun getResponse(@Path("userId") userId: String): List<OnboardingResponse>


    /**
     * Sends the whole list of answers in one request; the server answers with the answers it keeps.
     */
    @POST("/opac/api/v2/patrons/{userId}/responses/policy")
    suspend fun postResponse(
        @Path("userId") userId: String,
        @Body response: List<OnboardingResponse> ): List<OnboardingResponse>

    /**
     * No body; marks the onboarding as skipped for this user.
     */
    @POST("/opac/api/v2/patrons/{userId}/responses/skip")
    suspend fun postSkipResponse(
        @Path("userId") userId: String): Response<StatusResponse>

}
