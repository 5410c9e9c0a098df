/*
 * Declares the calls that read and save the last reading position of books. The GET sends bookIds
 * as a repeated query parameter, once for each id. The POST sends one LastReading body.
 */
package velvitro.reader.data.services

import pj.LastReading
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface LastReadingService {


    @GET("/lastReadings/v3/{libraryId}/{userId}")
    suspend fun getLastReading(
        @Path("libraryId") libraryId: String,
        @Path("userId") userId: String,
        @Query("bookIds") bookIds: List<String>
    ): List<LastReading>

    @POST("/lastReadings/v3")
    suspend fun postLastReading(
        @Body lastReading: LastReading
    ): LastReading

}
