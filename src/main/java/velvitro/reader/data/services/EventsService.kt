/*
 * Declares a GET for a patron's calendar events. The timezone query is marked encoded, so Retrofit
 * sends it with no further escaping.
 */
package velvitro.reader.data.services

import bk.CalendarEvents
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface EventsService {

    @GET("/opac/api/v2/patrons/{userId}/events")
    suspend fun getCalendar(
        @Path("userId") userId: String,
        @Query(value = "timezone", encoded = true) timezone: String
    ): CalendarEvents

}
