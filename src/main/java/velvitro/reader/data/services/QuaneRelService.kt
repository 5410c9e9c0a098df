/*
 * Declares two calls. A GET goes to a full URL given by the caller and is parsed as resources. A
 * POST sends a session request to /v4/sessions and parses the reply as a session.
 */
package velvitro.reader.data.services

import qj.QuaneRelResources
import qj.QuaneRelSession
import qj.QuaneRelSessionRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface QuaneRelService {

    @GET()
    suspend fun getQuaneRelResources(@Url url: String): QuaneRelResources

    @POST("/v4/sessions")
    suspend fun getQuaneRelSession(@Body request: QuaneRelSessionRequest): QuaneRelSession
}
