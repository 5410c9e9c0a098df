/*
 * Reads and updates a patron profile. Both PUT methods target the same patrons URL and differ only
 * in whether the JSON body may be null.
 */
package velvitro.reader.data.services

import pj.Patron

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

import com.google.gson.JsonObject

interface PatronsService {

    /**********************************************
            in: action for user profile
     **********************************************/

    @GET("/opac/api/v2/patrons/{userId}")
    suspend fun getUserInfo(@Path("userId") profileId: String): Patron

    @PUT("/opac/api/v2/patrons/{userId}")
    suspend fun putUserInfo(@Path("userId") userId: String, @Body userToUpdate: JsonObject): Unit

    @PUT("/opac/api/v2/patrons/{userId}")
    suspend fun putPatronsAutoAcceptHold(
            @Path("userId") userId: String,
            @Body data: JsonObject?): Unit
}
