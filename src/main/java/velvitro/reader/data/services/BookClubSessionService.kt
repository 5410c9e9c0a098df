/*
 * Declares one call that fetches a token for a session; a null awsCookie leaves that query
 * parameter out.
 */
package velvitro.reader.data.services

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface BookClubSessionService {

    @GET("/auth/token/{sessionId}")
    suspend fun getTokenBookClub(
        @Path("sessionId") sessionId: String?,
        @Query("awsCookie") awsCookie: String?
    ): Any
}
