/*
 * Declares the calls for a patron's notifications: a page by offset and limit, the unread list,
 * and marking or deleting notifications. The mark and delete calls send a JsonArray body and
 * return a Boolean.
 */
package velvitro.reader.data.services

import pj.Notification2
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import com.google.gson.JsonArray

interface NotificationsService {

    @GET("/opac/api/v2/patrons/{userId}/notifications")
    suspend fun getNotificationList(
        @Path("userId") userId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): List<Notification2>

    @GET("/opac/api/v2/patrons/{userId}/notifications/unread")
    suspend fun getNotificationUnreadList(@Path("userId") userId: String): List<Notification2>

    /**
     * Marks notifications as read by sending them in the JsonArray body.
     */
    @POST("/opac/api/v2/patrons/{userId}/notifications/read")
    suspend fun postNotificationRead(
        @Path("userId") userId: String,
        @Body body: JsonArray
    ): Boolean

    /**
     * Deletion is sent as a PUT to the notifications path with the JsonArray body.
     */
    @PUT("/opac/api/v2/patrons/{userId}/notifications")
    suspend fun deleteNotifications(
        @Path("userId") userId: String,
        @Body body: JsonArray
    ): Boolean

}
